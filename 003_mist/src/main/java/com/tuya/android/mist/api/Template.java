/*
 * Plain mutable holder for a template's identifiers, file, data and versions.
 */
package com.tuya.android.mist.api;

public class Template {
    public String id;
    public String version;
    public String file;
    public Object data;
    public String engineVersion;
    public String publishVersion;
}
