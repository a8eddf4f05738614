/*
 * Plain mutable holder with public fields and no logic or Gson annotations; callers fill and read
 * it directly.
 */
package com.brisazo.monarch.model;

public class MessageGroup {

    public int unread, vehicleID, userId;
    public String date, vehicleName, driverName, fragmentOfMessage, color;
    public boolean isMine;
}
