/*
 * Persistable email entry tied to a user name. The only constructor fills in the name and email,
 * so userId starts null and isSelected starts false.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.db.DbEntity;

public class Email implements DbEntity<Object> {

    public String email;
    public String userName;
    public Long userId;
    public boolean isSelected;

    public Email(String userName, String email) {
        this.userName = userName;
        this.email = email;
    }
}
