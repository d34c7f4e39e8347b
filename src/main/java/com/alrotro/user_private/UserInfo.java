/*
 * Holds one user's ID, name, sex flag and portrait file path.
 */
package com.alrotro.user_private;

public class UserInfo {
    public int userID;
    public String userName;
    public int userSex;
    public String userPortrait;
}
