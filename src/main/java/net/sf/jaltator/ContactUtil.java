/*
 * Static helpers for null-aware string comparison, length and merging, for joining name parts into
 * display strings, and for small lookups on accounts and ids.
 */
package net.sf.jaltator;

import android.accounts.Account;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.List;

public class ContactUtil
{
	public static String[] stringListToArray(List<String> stringlist)
	{
		return Arrays.copyOf(stringlist.toArray(), stringlist.size(), String[].class);
	}

	public static boolean isNewStringMoreThanOld(String oldValue, String newValue)
	{
		// Null counts as shorter than any string, so a null old value loses to any non-null new
		// one, and equal lengths return false; e.g. old "Al" and new "Bob" give true.
		if ((oldValue == null) && (newValue == null))
		{
			return false;
		}

		if (newValue == null)
		{
			return false;
		}
		if (oldValue == null)
		{
			return true;
		}
		return newValue.length() > oldValue.length();
	}

	public static String getBiggerStringOfTwo(String oldValue, String newValue)
	{
		// Ties and a null newValue keep oldValue.
		if (isNewStringMoreThanOld(oldValue, newValue))
		{
			return newValue;
		}
		return oldValue;
	}

	public static boolean hasStringChanged(String oldValue, String newValue)
	{
		if ((oldValue == null) && (newValue == null))
		{
			return false;
		}
		// Exactly one null counts as a change; an empty string is not the same as null here.
		if ((oldValue == null) || (newValue == null))
		{
			return true;
		}
		return !oldValue.equals(newValue);
	}

	public static boolean isEmptyString(CharSequence s)
	{
		return (s == null) || (s.length() == 0);
	}

	public static boolean isEqualString(String str1, String str2)
	{
		if ((str1 == null) && (str2 == null))
		{
			return true;
		}
		if ((str2 == null) || (str1 == null))
		{
			return false;
		}
		return str1.equals(str2);
	}

	public static boolean isEqualStringList(List<String> list1, List<String> list2)
	{
		final int size1 = list1.size();
		if (size1 != list2.size())
		{
			return false;
		}

		for (int i = 0; i < size1; i++)
		{
			final String item1 = list1.get(i);
			final String item2 = list2.get(i);
			if (!isEqualString(item1, item2))
			{
				return false;
			}
		}
		return true;
	}

	public static void addStringToken(StringBuffer out, String st, String spacer)
	{
		if ((out == null) || (st == null) || (st.length() == 0))
		{
			return;
		}

		// The spacer only goes between tokens, so null or empty tokens leave no double or leading
		// spacer.
		if (out.length() > 0)
		{
			out.append(spacer);
		}

		out.append(st);
	}

	public static String addStringTokenOrElse(String existingString,
			String newString, String replacement)
	{
		// Example: existing "a", new "" and replacement "x" give "a, x"; an empty existing string
		// gives just the new value or its replacement.
		if (isEmptyString(newString))
		{
			newString = replacement;
		}
		if (isEmptyString(existingString))
		{
			return newString;
		}
		return existingString + ", " + newString;
	}

	public static void addStringTokenInParenthesis(StringBuffer out, String st)
	{
		if ((out == null) || (st == null) || (st.length() == 0))
		{
			return;
		}

		if (out.length() > 0)
		{
			out.append(' ');
		}

		out.append('(');
		out.append(st);
		out.append(')');
	}

	public static int countCharInString(String s, char c)
	{
		if (isEmptyString(s))
		{
			return 0;
		}

		final char[] array = s.toCharArray();
		int count = 0;
		for (char tmp : array)
		{
			if (tmp == c)
			{
				count++;
			}
		}
		return count;
	}

	public static int getStringLength(String value)
	{
		if (value == null)
		{
			return 0;
		}
		return value.length();
	}

	public static String getCurrentDateTime(String pattern)
	{
		return DateFormat.format(pattern, System.currentTimeMillis()).toString();
	}

	public static int getAccountIndex(List<Account> accounts,
			String searchedAccountName)
	{
		for (int i = 0; i < accounts.size(); i++)
		{
			final Account account = accounts.get(i);

			// Names match ignoring case, the first match wins, and -1 means none.
			if (account.name.equalsIgnoreCase(searchedAccountName))
			{
				return i;
			}
		}
		return -1;
	}

	public static boolean isRealId(String id)
	{
		if (null == id)
		{
			return false;
		}

		try
		{
			// An id counts as real when it parses as a long: "42" and "-7" pass, while "abc", ""
			// and numbers beyond the long range fail.
			Long.parseLong(id);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public static boolean isSameNullity(Object o1, Object o2)
	{
		if ((o1 == null) && (o2 == null))
		{
			return true;
		}
		return (o1 != null) && (o2 != null);
	}

	public static boolean DEBUG_PORTRAIT = false;
}
