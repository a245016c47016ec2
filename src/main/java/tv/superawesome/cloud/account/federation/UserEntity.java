/*
 * Maps one row of the users table and holds the JPQL that the provider runs against it. Lookups
 * use exact equality, while both searches compare lowercased text with LIKE patterns that the
 * provider builds. Each user links to companies through the user_companies join table.
 */
package tv.superawesome.cloud.account.federation;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * One user row of the federation database (JPA).
 */
@NamedQueries({
        // Username and email lookups are exact and case-sensitive; the provider keeps only the
        // first match.
        @NamedQuery(name = "getUserByUsername", query = "select u from UserEntity u where u.username = :username"),
        @NamedQuery(name = "getUserByEmail", query = "select u from UserEntity u where u.email = :email"),
        @NamedQuery(name = "getUserCount", query = "select count(u) from UserEntity u"),
        @NamedQuery(name = "getAllUsers", query = "select u from UserEntity u order by u.id"),
        @NamedQuery(name = "searchForUser", query = "select u from UserEntity u where lower(u.email) like :search"
                + " or lower(u.firstName) like :search or lower(u.lastName) like :search order by u.id"),
        @NamedQuery(name = "searchForUserByFields", query = "select u from UserEntity u"
                + " where lower(coalesce(u.email, '')) like :username and lower(coalesce(u.email, '')) like :email"
                + " and lower(coalesce(u.firstName, '')) like :firstName and lower(coalesce(u.lastName, '')) like :lastName"
                + " order by u.id"),
        @NamedQuery(name = "getCompaniesForUser", query = "select c from UserEntity u join u.companies c where u.id = :userId")
})
@Entity
@Table(name = "users")
public class UserEntity {

    // Assigned by the database on insert; the provider turns it into the external part of
    // Keycloak's user id.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String username;
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    // Boxed, so a row may leave it null.
    private Boolean enabled;
    private String phone;

    // The owning side of the link: each user_companies row pairs a user_id with a company_id.
    @ManyToMany
    @JoinTable(name = "user_companies",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "company_id"))
    private Set<CompanyEntity> companies;

    public Long getId() {
        return id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
