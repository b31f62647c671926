/*
 * Contract for converting contact values to one text line and back.
 */
package net.sf.jaltator;

public interface IContactValueOneLiner
{
	String getValuesInOneLine();

	void fillFromOneLine(String value);
}
