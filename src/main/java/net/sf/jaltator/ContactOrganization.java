/*
 * Holds a contact's company and job title and converts them to and from the provider's two-value
 * list and a one-line text form. getValuesInOneLine writes "company (title)" and fillFromOneLine
 * parses that form back, so a value shown as one line can be edited and read in again.
 */
package net.sf.jaltator;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;

import java.util.ArrayList;
import java.util.List;

public final class ContactOrganization extends AbstractContactData
		implements IContactValueOneLiner
{
	public String company = null;
	public String jobTitle = null;

	public ContactOrganization()
	{
	}

	public ContactOrganization(String organization, String job)
	{
		this.company = organization;
		this.jobTitle = job;
	}

	@Override
	public String getValuesInOneLine()
	{
		// Company only gives "Acme", title only gives "(CEO)" with no leading space, and both give
		// "Acme (CEO)"; the comma spacer is never used because the buffer is empty when the
		// company is added.
		final StringBuffer out = new StringBuffer("");

		ContactUtil.addStringToken(out, company, ",");
		ContactUtil.addStringTokenInParenthesis(out, jobTitle);
		return out.toString();
	}

	@Override
	public void fillFromOneLine(String value)
	{
		// Empty or null input leaves both fields unchanged; the method only sets fields and never
		// clears one.
		if (ContactUtil.isEmptyString(value))
		{
			return;
		}

		final int index1 = value.indexOf('(');
		final int index2 = value.indexOf(')');

		if ((-1 == index1) || (-1 == index2))
		{
			// Without both parentheses the whole line, untrimmed, becomes the company and the
			// title is left as it was.
			this.company = value;
		}
		else
		{
			// With "(" at position 0 there is no company text, so the existing company is kept.
			if (index1 > 0)
			{
				this.company = value.substring(0, index1).trim();
			}

			// "Acme (CEO)" gives index1 5 and index2 9: the title is "CEO" and the company is
			// everything before " (".
			this.jobTitle = value.substring(index1 + 1, index2);
		}
	}

	@Override
	public String toString()
	{
		return getValuesInOneLine()
				+ " (data=" + dataId + ", raw=" + rawContactId + ")";
	}

	@Override
	public boolean equals(Object dataObj)
	{
		if (!(dataObj instanceof ContactOrganization))
		{
			return false;
		}

		final ContactOrganization organizationObj = (ContactOrganization) dataObj;
		return ContactUtil.isEqualString(company, organizationObj.company)
				&& ContactUtil.isEqualString(jobTitle, organizationObj.jobTitle);
	}

	@Override
	public void copyFrom(AbstractContactData from)
	{
		super.copyFrom(from);

		final ContactOrganization dataOrganization = (ContactOrganization) from;
		company = dataOrganization.company;
		jobTitle = dataOrganization.jobTitle;
	}

	public ContactOrganization copyOrganizationForBackup()
	{
		final ContactOrganization backupOrganization = new ContactOrganization();

		backupOrganization.copyFrom(this);
		return backupOrganization;
	}

	@Override
	public List<String> getValues()
	{
		final List<String> values = new ArrayList<String>();

		values.add(company);
		values.add(jobTitle);
		return values;
	}

	@Override
	public List<String> getValueTypes()
	{
		final List<String> valueTypes = new ArrayList<String>();

		valueTypes.add(Organization.COMPANY);
		valueTypes.add(Organization.TITLE);
		return valueTypes;
	}

	@Override
	public void loadFromCursor(Cursor cur)
	{
		final List<String> values = loadValuesFromCursor(cur);
		// Two values are expected, matching the company and title types in getValueTypes.
		if (2 != values.size())
		{
			throw new IllegalStateException("Unexpected number of values from cursor: "
					+ values.size());
		}

		company = values.get(0);
		jobTitle = values.get(1);
	}

	@Override
	public String getMimeType()
	{
		return Organization.CONTENT_ITEM_TYPE;
	}
}
