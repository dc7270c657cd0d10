/**
 * Stand-in for the crash-reporting client's user: who the reports written after setUser are about.
 */
package com.dalrevex.dalrevex4android.messages.shared;

/**
 * Holds four strings exactly as passed in, with no checks, and returns them unchanged.
 */
public class DalrevexUserInfo {
    private final String identifier;
    private final String firstName;
    private final String fullName;
    private final String email;

    public DalrevexUserInfo(String identifier, String firstName, String fullName, String email) {
        this.identifier = identifier;
        this.firstName = firstName;
        this.fullName = fullName;
        this.email = email;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
