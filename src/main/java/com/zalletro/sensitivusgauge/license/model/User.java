/*
 * User record that exposes only its numeric id; the name, e-mail, creation date, role and external
 * id fields have no accessors here.
 */
package com.zalletro.sensitivusgauge.license.model;

import java.util.Date;

public class User {

    private int UserID;
    private String UserName;
    private String Firstname;
    private String LastName;
    private String EMail;
    private Date CreatedAt;
    private String Auth0Id;
    private String Role;

    public int getUserID() {
        return UserID;
    }
}
