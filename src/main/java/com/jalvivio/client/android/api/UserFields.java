/*
 * Serializable bag of user profile values, used both for enrolment requests and for server
 * replies. Each plain field is read and written through its own getter and setter with no
 * validation, so any of them may be null. The six custom answers work differently: they live in a
 * fixed array reached only through setCustomQuestion and getCustomQuestion, which take a 1-based
 * number and map it to the array slot one below it.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields of a user: what enrolment sends and what the server returns. emailVerified is only
 * set in replies. Custom questions 1 to 6 go to the server as custom1 to custom6.
 */
public class UserFields implements Serializable {

	private static final long serialVersionUID = -4053905846805269462L;
	/**
	 * Boxed so that null can mean no answer given, as distinct from false; unboxing an unset
	 * value, as in if (getOptIn()), throws NullPointerException.
	 */
	private Boolean optIn;
	private String salutation;
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String fax;
	private String mobilePhone;
	private Date dateOfBirth;
	private Date anniversaryDate;
	private String companyName;
	private String address1;
	private String address2;
	private String city;
	private String stateProvince;
	private String postalCode;
	private String country;
	private String username;
	private String password;
	private String passwordHintQuestion;
	private String passwordHintAnswer;
	private Boolean emailVerified;
	/**
	 * Holds the answers to questions 1 to 6 at indexes 0 to 5. Its length of 6 is the upper bound
	 * that both custom accessors check against, and the array itself is never replaced, only its
	 * slots.
	 */
	private final String[] customQuestions = new String[6];

	public Boolean getOptIn() {
		return optIn;
	}
	public void setOptIn(Boolean optIn) {
		this.optIn = optIn;
	}
	public String getSalutation() {
		return salutation;
	}
	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getMobilePhone() {
		return mobilePhone;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
	public Date getDateOfBirth() {
		return dateOfBirth;
	}
	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	public Date getAnniversaryDate() {
		return anniversaryDate;
	}
	public void setAnniversaryDate(Date anniversaryDate) {
		this.anniversaryDate = anniversaryDate;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getAddress1() {
		return address1;
	}
	public void setAddress1(String address1) {
		this.address1 = address1;
	}
	public String getAddress2() {
		return address2;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getStateProvince() {
		return stateProvince;
	}
	public void setStateProvince(String stateProvince) {
		this.stateProvince = stateProvince;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPasswordHintQuestion() {
		return passwordHintQuestion;
	}
	public void setPasswordHintQuestion(String passwordHintQuestion) {
		this.passwordHintQuestion = passwordHintQuestion;
	}
	public String getPasswordHintAnswer() {
		return passwordHintAnswer;
	}
	public void setPasswordHintAnswer(String passwordHintAnswer) {
		this.passwordHintAnswer = passwordHintAnswer;
	}
	public Boolean getEmailVerified() {
		return emailVerified;
	}
	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}
	/**
	 * Sets the answer to custom question n, 1 to 6; other numbers are ignored.
	 */
	public void setCustomQuestion(String value, int n) {
		// Both bounds are checked so that neither a negative index nor one past the end reaches
		// the array; for example n = 6 writes index 5, while n = 0 or n = 7 changes nothing and
		// throws nothing.
		if (n >= 1 && n <= customQuestions.length) {
			// A later call with the same n overwrites the earlier answer, and passing null clears
			// it.
			customQuestions[n - 1] = value;
		}
	}
	/**
	 * Returns the answer to custom question n, 1 to 6, or null when unset or out of range.
	 */
	public String getCustomQuestion(int n) {
		// Uses the same range test as the setter, so getCustomQuestion(3) returns what
		// setCustomQuestion(v, 3) stored. getCustomQuestion(0) returns null just as an unanswered
		// question does, so the caller cannot tell the two cases apart.
		return (n >= 1 && n <= customQuestions.length) ? customQuestions[n - 1] : null;
	}
}
