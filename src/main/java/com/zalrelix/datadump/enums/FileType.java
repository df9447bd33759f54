/*
 * Two file storage kinds, OSS and SERVER, with a lookup from a name string.
 */
package com.zalrelix.datadump.enums;

/**
 * @Desc: file type
 **/
public enum FileType {

    OSS("OSS"),
    SERVER("SERVER");

    private final String name;

    FileType(String name) {
        this.name = name;
    }

    /**
     * Matching ignores case, so "oss" gives OSS; a name with no match, including null, gives null.
     */
    public static FileType getType(String fileType) {
        for (FileType value : FileType.values()) {
            if (value.getName().equalsIgnoreCase(fileType)) {
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
