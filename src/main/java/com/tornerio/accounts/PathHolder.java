/*
 * Process-wide holder for one current path, kept in a static list; InstagramShare reads it when
 * sharing a video.
 */
package com.tornerio.accounts;

import java.util.ArrayList;
import java.util.List;

public class PathHolder {
    public static List<String> paths = new ArrayList<>();

    public static void setPath(String path) {
        if(path == null){
            return;
        }
        // Replacing rather than appending keeps a single entry, so getPath returns the newest
        // path; a null path keeps the old one.
        if(paths.size() == 1){
            paths.remove(0);
        }
        paths.add(path);
    }

    public static String getPath() {
        if(paths.size()==0){
            return "";
        }
        return paths.get(0);
    }

    public static int count(){
        return paths.size();
    }

    public static void clear(){
        paths.clear();
    }
}
