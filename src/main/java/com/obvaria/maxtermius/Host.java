package com.obvaria.maxtermius;

/** A saved host: a row of HostStore's hosts table. */
public class Host {
    public long id;
    public String hostname;
    public int port = 22;
    public String username;
    public String password;

    public String title() { return username + "@" + hostname; }
}
