/*
 * Holds shared timing values in milliseconds: a one-second monitor period and a ladder of delays
 * running from five seconds up to sixty minutes.
 */
package com.VelriRen.security.app.lock;

public class Constatns {

    public static int MONITOR_MAIN_PERIODIC_TIME = 1000;
    /**
     * The 0 entry is five seconds, not zero, while the others equal N minutes; for example, 1000 *
     * 600 is 10 minutes.
     */
    public static int IMMEDIATE_AFTER_0_TIME = 5000;
    public static int IMMEDIATE_AFTER_1_TIME = 1000 * 60;
    public static int IMMEDIATE_AFTER_2_TIME = 1000 * 120;
    public static int IMMEDIATE_AFTER_5_TIME = 1000 * 300;
    public static int IMMEDIATE_AFTER_10_TIME = 1000 * 600;
    public static int IMMEDIATE_AFTER_15_TIME = 1000 * 900;
    public static int IMMEDIATE_AFTER_30_TIME = 1000 * 1800;
    public static int IMMEDIATE_AFTER_60_TIME = 1000 * 3600;
}
