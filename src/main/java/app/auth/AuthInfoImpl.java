/*
 * Holds one session's identity fields behind the read-only AuthInfo interface; the fields are
 * package-private, so only code in this package fills them in, and clear() puts every field back
 * to its starting empty state.
 */
package app.auth;

import com.alibaba.wukong.auth.AuthInfo;

public class AuthInfoImpl implements AuthInfo {

    long openId;
    String domain;
    String nickname;
    String cmd;
    String mobile;
    /**
     * A new instance starts OFFLINE, the same status clear() restores.
     */
    AuthStatus status = AuthStatus.OFFLINE;

    @Override
    public long getOpenId() {
        return this.openId;
    }

    @Override
    public String getDomain() {
        return this.domain;
    }

    @Override
    public String getNickname() {
        return this.nickname;
    }

    @Override
    public String getCmd() {
        return this.cmd;
    }

    @Override
    public AuthStatus getStatus() {
        return this.status;
    }

    @Override
    public String getMobile() {
        return this.mobile;
    }

    void clear() {
        this.openId = 0;
        this.domain = null;
        this.nickname = null;
        this.cmd = null;
        this.mobile = null;

        this.status = AuthStatus.OFFLINE;
    }

}
