package test.ca.pelvirex.repository;

/**
 * A plain object for the Tutorial: a person with an address and a height.
 */
public class Person {

	private String firstName;
	private String lastName;
	private String street;
	private String city;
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
