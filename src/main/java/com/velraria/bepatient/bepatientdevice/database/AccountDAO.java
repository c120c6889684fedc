/*
 * Stores and reads user accounts through the account content provider, converting between Account
 * objects and table rows. saveAccount builds an Account from a login, a user id and an instance.
 * It stamps the account with the current time and then either inserts or updates depending on
 * whether getAccount already finds its id. The three readers map cursor columns back onto Account
 * objects in the same way and close their cursor before returning. init must run before any other
 * method, because every resolver call goes through the stored Context.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.entities.Account;
import com.velraria.bepatient.bepatientdevice.entities.Instance;
import com.velraria.bepatient.bepatientdevice.provider.AccountContentProvider;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountDAO {

    private static final String TAG = AccountDAO.class.getSimpleName();

    /**
     * Set only by init; it stays null until then, so any read or write before init fails when it
     * reaches the resolver.
     */
    private Context mContext;

    /**
     * Initializes DAO object
     *
     * @param context
     */
    public void init(Context context) {
        BPLogger.i(TAG, "Initialize AccountDAO - start");
        mContext = context;
        BPLogger.d(TAG, "Initialize AccountDAO - end");
    }

    /**
     * Saves a account
     *
     * @param login
     * @param userId
     * @param instance
     * @return
     */
    public long saveAccount(String login, String userId, Instance instance) {
        // instance must be non-null: its URL is read for this log line and its id becomes part of
        // the account.
        BPLogger.d(TAG, "Save user info as account in database - start - (" + login + " - " + instance.getUrl() + ")");
        long newRowId;

        Account account = new Account();
        account.setLogin(login);
        account.setUserId(userId);
        account.setInstanceId(instance.getInstanceId());

        // The id is derived by Account.buildAccountId from the fields set just above, so login,
        // user id and instance id must be set first. It is the table's primary key and also the
        // key used for the existence check below.
        String accountId = Account.buildAccountId(account);
        account.setAccountId(accountId);

        // lastConnection is written as epoch milliseconds through getTime, and getLastAccount
        // sorts on that number to find the most recent account.
        long now = System.currentTimeMillis();
        Date currentDate = new Date(now);
        account.setLastConnection(currentDate);

        ContentValues accountValues = new ContentValues();
        accountValues.put(AccountDatabase.AccountEntry.COLUMN_NAME_ACCOUNT_ID, account.getAccountId());
        accountValues.put(AccountDatabase.AccountEntry.COLUMN_NAME_INSTANCE_ID, account.getInstanceId());
        accountValues.put(AccountDatabase.AccountEntry.COLUMN_NAME_LOGIN, account.getLogin());
        accountValues.put(AccountDatabase.AccountEntry.COLUMN_NAME_USER_ID, account.getUserId());
        accountValues.put(AccountDatabase.AccountEntry.COLUMN_NAME_LAST_CONNECTION, account.getLastConnection().getTime());

        // accountId is the primary key, so inserting an id that already exists would collide.
        // Looking the id up first turns the save into an upsert: a new id is inserted, while a
        // known id has all its columns rewritten, including a fresh lastConnection.
        Account accountOnDb = getAccount(accountId);

        if (accountOnDb == null){
            BPLogger.v(TAG, "Insert new account");
            newRowId = AccountDatabaseManager.insert(mContext, accountValues);
        } else {
            BPLogger.v(TAG, "Update account with accountId = " + accountId);
            String selection =  AccountDatabase.AccountEntry.COLUMN_NAME_ACCOUNT_ID + " = ?";
            String[] selectionArguments = { accountId };
            // On this path the returned value is the number of rows the resolver updated, not a
            // row id, so callers receive a count here.
            newRowId = AccountDatabaseManager.update(mContext, accountValues, selection, selectionArguments);
        }

        // Only -1 is treated as a failure, which is the value checked for both the insert and the
        // update result.
        if (newRowId == -1) {
            BPLogger.w(TAG, "Account " + account.toString() + " not saved on database.");
        } else {
            BPLogger.v(TAG, "Save account (row " + newRowId  + "): " + accountValues.toString());
        }

        return newRowId;
    }

    /**
     * Gets the last used account saved on database.
     *
     * @return
     */
    public Account getLastAccount() {
        BPLogger.v(TAG, "Retrieve last used account - start");
        Account account = null;

        // The "limit" query parameter of 1 is combined with the descending lastConnection sort
        // below. The first row is therefore the account saved most recently, for example the one
        // saved at 1700 ms rather than the one saved at 1200 ms. With an empty table the method
        // returns null.
        Uri queryUri = AccountContentProvider.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();

        Cursor cursor = AccountDatabaseManager.query(mContext, queryUri, null, null, null, AccountDatabase.AccountEntry.COLUMN_NAME_LAST_CONNECTION + " DESC");
        // The column-to-field mapping here matches getAccount and getAccounts, so a column added
        // to the schema must be read in all three places.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            account = new Account();
            account.setAccountId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_ACCOUNT_ID)));
            account.setInstanceId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_INSTANCE_ID)));
            account.setLogin(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_LOGIN)));
            account.setUserId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_USER_ID)));
            account.setLastConnection(new Date(cursor.getLong(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_LAST_CONNECTION))));
        }

        cursor.close();

        BPLogger.v(TAG, "Retrieve last used account - end");

        return account;
    }

    /**
     * Gets the account for a given account id.
     *
     * @return
     */
    public  Account getAccount(String accountId) {
        BPLogger.d(TAG, "Retrieve account from given accountId " + accountId + " - start");

        Account account = null;

        // Exact match on the primary key, so at most one row comes back; null is returned when the
        // id is unknown.
        String selection = AccountDatabase.AccountEntry.COLUMN_NAME_ACCOUNT_ID + " = ?";
        String[] selectionArgs = {accountId};

        Cursor cursor = AccountDatabaseManager.query(mContext, AccountContentProvider.CONTENT_URI, null, selection, selectionArgs, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            account = new Account();
            account.setAccountId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_ACCOUNT_ID)));
            account.setInstanceId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_INSTANCE_ID)));
            account.setLogin(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_LOGIN)));
            account.setUserId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_USER_ID)));
            account.setLastConnection(new Date(cursor.getLong(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_LAST_CONNECTION))));
        }

        cursor.close();

        BPLogger.v(TAG, "Retrieve account from given accountId - end");

        return account;
    }

    /**
     * Gets all the accounts saved on the database.
     *
     * @return
     */
    public List<Account> getAccounts() {
        BPLogger.v(TAG, "Retrieve all accounts - start");
        Account account;

        // No selection and no sort order, so every stored account is returned in whatever order
        // the provider yields them; an empty table gives an empty list, not null.
        Cursor cursor = AccountDatabaseManager.query(mContext, AccountContentProvider.CONTENT_URI, null, null, null, null);
        List<Account> accounts = new ArrayList<>();

        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (cursor.moveToNext()) {
                account = new Account();
                account.setAccountId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_ACCOUNT_ID)));
                account.setInstanceId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_INSTANCE_ID)));
                account.setLogin(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_LOGIN)));
                account.setUserId(cursor.getString(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_USER_ID)));
                account.setLastConnection(new Date(cursor.getLong(cursor.getColumnIndex(AccountDatabase.AccountEntry.COLUMN_NAME_LAST_CONNECTION))));
                BPLogger.v(TAG, "Adding account to list " + account.toString());
                accounts.add(account);
            }
        }

        cursor.close();

        BPLogger.v(TAG, "Retrieve account from given accountId - end");
        return accounts;
    }
}
