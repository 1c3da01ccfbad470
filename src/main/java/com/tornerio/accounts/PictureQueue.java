/*
 * Static, process-wide list of the five most recent picture paths; FacebookShare counts its batch
 * against size, and InstagramShare shares the last entry.
 */
package com.tornerio.accounts;

import com.tortador.mr100.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PictureQueue {
    public static List<String> pictures = new ArrayList<>();

    public static void add(String path) {
        // At five entries the oldest is dropped first, so a sixth add evicts the first path.
        if (pictures.size() == 5) {
            pictures.remove(0);
        }
        pictures.add(path);
        Logger.debug("TwitterLoginShare","add:"+path);
    }

    public static List<String> getPictures() {
        return pictures;
    }

    public static void clear(){
        pictures.clear();
    }

    public static int size(){
        return pictures.size();
    }
}
