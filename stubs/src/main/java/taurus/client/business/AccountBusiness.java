// Stand-in for the sign-in service: every id and password sign in, with a fresh token, and the
// session is "{user}:<id>".
package taurus.client.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.UUID;

public class AccountBusiness {
    private String session;

    public ITObject idPasswordLogin(int id, String password) {
        session = "{user}:" + id;
        ITObject result = TObject.newInstance();
        result.putString("token", UUID.randomUUID().toString().replace("-", ""));
        return result;
    }

    public String getSession() { return session; }
}
