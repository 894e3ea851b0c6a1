/*
 * Static fields with no locking, shared by the whole process; each stays null until the conversion
 * listener writes it.
 */
package com.cocos.game;

/**
 * Install attribution, written by MyApplication's conversion listener.
 */
public class DeviceInfo {
    public static String af_status;
    public static String media_source;
    public static String campaign;
    public static String af_imei;
    public static String adgroup;
    public static String af_result;
    public static String af_success;
}
