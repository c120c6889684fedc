/*
 * Stores logged-in accounts through an AccountDAO and keeps the most recent one cached for other
 * services. init must come first, since it creates the DAO and keeps the MainService that
 * setAccount uses to tag each saved account with the current instance. getLastAccount fills the
 * cache from the DAO on demand, setAccount clears it, and getAccountMap reads all stored accounts.
 */
package com.velraria.bepatient.bepatientdevice.service;

import com.velraria.bepatient.bepatientdevice.database.AccountDAO;
import com.velraria.bepatient.bepatientdevice.entities.Account;
import com.velraria.bepatient.logger.BPLogger;

import java.util.HashMap;
import java.util.List;

public class AccountService {

    private final static String TAG = "AccountService";

    private MainService mMainService;
    private Account mLastAccount;
    private AccountDAO mAccountDAO;

    /**
     * Without this call the DAO and service fields stay null, and every other method throws
     * NullPointerException.
     */
    public void init(MainService mainService) {
        BPLogger.i(TAG, "Initialize AccountService - start");

        mAccountDAO = new AccountDAO();
        mAccountDAO.init(mainService);
        mMainService = mainService;

        BPLogger.d(TAG, "Initialize AccountService - end");
    }

    void setAccount(String accountId, String username) {
        BPLogger.i(TAG, "Login successful - " + accountId + " - " + username );
        long status = mAccountDAO.saveAccount(accountId,
                                              username,
                                              mMainService.getInstanceService().getInstance());
        // saveAccount returns -1 when the row was not stored; only then is the username left out
        // of the log data and the cached account kept.
        if (status != -1) {
            mLastAccount = null;
            BPLogger.setLogData(BPLogger.LogData.user, username);
        } else {
            BPLogger.w(TAG, "setAccount - Account not saved!");
        }
    }

    public Account getLastAccount() {

        // The first non-null result is kept until setAccount stores an account.
        if (mLastAccount == null) {
            mLastAccount = mAccountDAO.getLastAccount();
        }

        return mLastAccount;
    }

    private List<Account> getAccounts() {
        return mAccountDAO.getAccounts();
    }

    /**
     * Builds a fresh map on each call. Accounts that share an ID keep only the last one in the
     * DAO's order.
     */
    public HashMap<String, Account> getAccountMap() {
        HashMap<String, Account> accountMap = new HashMap<>();

        for(Account account : getAccounts()) {
            accountMap.put(account.getAccountId(), account);
        }
        return accountMap;
    }
}
