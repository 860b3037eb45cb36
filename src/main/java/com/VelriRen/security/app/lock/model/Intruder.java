/*
 * A plain mutable record that PUDB writes to and reads from one Intruders row.
 */
package com.VelriRen.security.app.lock.model;

/**
 * A wrong entry: when (ms as text), the photo's path, the PIN tried, and whether it was seen.
 */
public class Intruder {
    public String Time;
    public String Path;
    public String Password;
    public boolean IsSeen;
}
