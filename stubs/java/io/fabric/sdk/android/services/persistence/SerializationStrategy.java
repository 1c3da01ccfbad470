// Stand-in for Fabric's io.fabric.sdk.android.services.persistence.SerializationStrategy.
package io.fabric.sdk.android.services.persistence;

public interface SerializationStrategy<T> {
    String serialize(T object);

    T deserialize(String serializedObject);
}
