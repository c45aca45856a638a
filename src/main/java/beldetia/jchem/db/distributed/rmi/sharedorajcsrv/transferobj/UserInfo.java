package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/**
 * The database user that the nodes connect as.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String loginName;
    /**
     * The password goes with the serialized object to every node.
     */
    private final String password;

    /**
     * @param loginName the database login name
     * @param password the database password
     */
    public UserInfo(String loginName, String password) {
        this.loginName = loginName;
        this.password = password;
    }

    /**
     * @return the database login name
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @return the database password
     */
    public String getPassword() {
        return password;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        // For login L this gives "user: L".
        return "user: " + loginName;
    }
}
