package syteto.utils;

import java.io.Serializable;

/**
 * NTLM authentication of the recorded web server: domain, user and password.
 */
public class NtlmConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String domain;
    private String user;
    private String password;

    public NtlmConfig (String _domain, String _user, String _password)
    {
        this.domain = _domain;
        this.user = _user;
        this.password = _password;
    }

    public String getUser() { return this.user; }
}
