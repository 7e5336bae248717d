/*
 * Holds a person's names, address and height in private fields, set through the constructor and
 * one setter; toString joins them into one line such as "Ann Lee, 1 Road, Town A1 (170 cm)", and
 * the repository tests search that text for the height part.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;

/**
 * A plain object for the Tutorial: a person with an address and a height.
 */
public class Person {

	@StringLength(64)
	private String firstName;
	@StringLength(64)
	private String lastName;
	@StringLength(64)
	private String street;
	@StringLength(64)
	private String city;
	@StringLength(64)
	private String postalCode;
	private int heightInCMs;

	protected Person() {
	}

	public Person(String firstName, String lastName, String street, String city, String postalCode) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.street = street;
		this.city = city;
		this.postalCode = postalCode;
	}

	public void setHeightInCMs(int heightInCMs) {
		this.heightInCMs = heightInCMs;
	}

	@Override
	public String toString() {
		return firstName + " " + lastName + ", " + street + ", " + city + " " + postalCode + " (" + heightInCMs + " cm)";
	}
}
