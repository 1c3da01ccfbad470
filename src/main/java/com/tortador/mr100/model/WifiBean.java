/*
 * An immutable holder of a saved network's name, password and type, set once in the constructor
 * with no checks.
 */
package com.tortador.mr100.model;

/**
 * A saved Wi-Fi network: one row of the wifi table.
 */
public class WifiBean {
    private String name;
    private String password;
    private int type;

    public WifiBean(String name, String password, int type) {
        this.name = name;
        this.password = password;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Leaves the password out of the printed text.
        return "WifiBean{name=" + name + ", type=" + type + "}";
    }
}
