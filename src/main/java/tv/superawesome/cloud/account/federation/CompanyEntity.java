package tv.superawesome.cloud.account.federation;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A company that users belong to (JPA); the links are UserEntity's join table.
 */
@Entity
@Table(name = "companies")
public class CompanyEntity {

    /**
     * Assigned by the database on insert (IDENTITY), so it stays null until the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
