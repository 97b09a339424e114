/*
 * Lists the names of device accounts that look like email addresses. Each public entry point ends
 * in collectEmails, which asks the AccountManager for accounts of a type, keeps names that pass
 * isEmailAccount and drops duplicate names. Failures are logged and yield an empty or partial list
 * instead of an exception.
 */
package com.lanviza.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a list of accounts registered to device
 */
public final class AccountUtils {

	private final static String READ_ERROR_MESSAGE = "Could not read accounts";
	private static String APP_ACCOUNT_TYPE = "com.lanviza.app";

	/**
	 * Any failure getting the AccountManager is logged and turns into an empty list.
	 */
	public static List getAccounts(Context context, String accountType) {
		try {
			AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
			List emailAccounts = collectEmails(manager, accountType);
			return emailAccounts;
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", READ_ERROR_MESSAGE, e);
		}

		return new ArrayList(0);
	}

	public static List listAccounts(Context context, String accountType) {
		return getAccounts(context, accountType);
	}

	public static List getAccountEmails(Context context, String accountType) {
		return getAccounts(context, accountType);
	}

	public static List getAccounts(AccountManager manager, String accountType) {
		return collectEmails(manager, accountType);
	}

	public static List getAccounts(Context context) {
		return getAccounts(context, null);
	}

	/**
	 * Matching names are added in the AccountManager's order; the contains check keeps each name
	 * only once even when several accounts share it.
	 */
	private static List collectEmails(AccountManager manager, final String accountType) {
		List emails = new ArrayList();
		try {
			// A null accountType asks AccountManager for accounts of every type.
			Account[] all = manager.getAccountsByType(accountType);
			for (Account account : all) {
				if (isEmailAccount(account) && !emails.contains(account.name)) {
					emails.add(account.name);
				}
			}
		} catch (Throwable thr) {
			// Names collected before the failure are still returned.
			Log.e("TESTFAIRYSDK", "Could not access accounts", thr);
		}
		return emails;
	}

	private static List collectEmails(AccountManager manager) {
		return collectEmails(manager, null);
	}

	/**
	 * Checks accounts of every type, since collectEmails(manager) passes a null type.
	 */
	public static boolean hasAccounts(AccountManager manager) {
		List emailAccounts =  collectEmails(manager);
		return emailAccounts.size() > 0;
	}

	private static boolean isEmailAccount(Account account) {
		// Accepts names that contain an '@' followed later by a '.'

		if (account == null) {
			return false;
		}

		if (account.name == null) {
			return false;
		}

		int index = account.name.indexOf("@");
		if ( index >= 0 && account.name.indexOf(".", index + 1) >= 0 ) {
			return true;
		}

		return false;
	}

}
