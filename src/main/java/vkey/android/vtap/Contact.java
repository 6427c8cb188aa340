/*
 * An immutable value: the three fields are set once in the constructor and read only through
 * getters, which DatabaseHandler uses to build table rows.
 */
package vkey.android.vtap;

/**
 * One row of the contacts table that SecureFileIOTest times.
 */
public class Contact {

    private final int id;
    private final String name;
    private final String phoneNumber;

    public Contact(int id, String name, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
