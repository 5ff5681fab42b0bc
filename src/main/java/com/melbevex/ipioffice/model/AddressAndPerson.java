/*
 * Public pair of an address string and a person string, with toString.
 */
package com.melbevex.ipioffice.model;

public class AddressAndPerson
{
	public String address;
	public String person;

	@Override
	public String toString()
	{
		return "AddressAndPerson [address=" + address + ", person=" + person + "]";
	}
}
