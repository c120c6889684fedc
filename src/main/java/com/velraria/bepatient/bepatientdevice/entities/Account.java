package com.velraria.bepatient.bepatientdevice.entities;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Class representing a user account on an instance
 */
public class Account {
    // Account id, built by buildAccountId
    private String accountId;
    // Instance of the account
    private String instanceId;
    // User login
    private String login;
    // User id on the instance
    private String userId;
    // Last time the account was used
    private Date lastConnection;

    public Account() {
    }

    /**
     * The id keys the accounts table and enters the activity ids, so it only depends on the
     * instance and the user.
     */
    public static String buildAccountId(Account account) {
        return account.getInstanceId() + "|" + account.getUserId();
    }

    @NonNull
    @Override
    public String toString() {
        return "Account(" + accountId + ", " + instanceId + ", " + login + ", " + userId + ", " + lastConnection + ")";
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getLastConnection() {
        return lastConnection;
    }

    public void setLastConnection(Date lastConnection) {
        this.lastConnection = lastConnection;
    }
}
