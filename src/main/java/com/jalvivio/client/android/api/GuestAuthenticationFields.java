/*
 * Mutable serializable bean that gathers sign-in and profile input. signIn and signInSSO turn it
 * into the request's "fields" object with GuestAuthenticationFieldsJSON. signInSSO also reads
 * username to label the SSO token, and takes null when the whole object is null. Every field is a
 * reference type, so each starts null, and the setters store values as given without checks.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.Date;

/**
 * What a guest enters to sign in or add a card. Which fields the server needs depends on the
 * authentication method: username and password, or printed card number and registration code.
 * Unset fields are null and are not sent.
 */
public class GuestAuthenticationFields implements Serializable {

	/**
	 * Keep this value when adding or removing fields, so that earlier serialized forms still load
	 * as long as the changes are compatible.
	 */
	private static final long serialVersionUID = -3599562927633413722L;
	/**
	 * Boxed Boolean rather than boolean, so an unanswered choice (null) differs from an explicit
	 * false.
	 */
	private Boolean optIn;
	private String salutation;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * Three separate phone values, each free text with no format check here.
	 */
	private String phone;
	private String fax;
	private String mobilePhone;
	/**
	 * Date objects are stored and returned as the same instance, so changing one after setting it
	 * changes what this bean holds.
	 */
	private Date dateOfBirth;
	private Date anniversaryDate;
	private String companyName;
	/**
	 * address1 and address2 mirror the two street lines of Address, while city, stateProvince,
	 * postalCode and country complete the postal block.
	 */
	private String address1;
	private String address2;
	private String city;
	/**
	 * Named stateProvince here, where the Address beans use state.
	 */
	private String stateProvince;
	private String postalCode;
	private String country;
	/**
	 * Also read by signInSSO as the username of the SSO token it returns.
	 */
	private String username;
	private String password;
	/**
	 * The hint question and answer are stored as given; nothing here requires one to be set with
	 * the other.
	 */
	private String passwordHintQuestion;
	private String passwordHintAnswer;
	/**
	 * A customer number also appears in AccountFields, which register and createAndRegister send
	 * instead.
	 */
	private String customerNumber;
	private String printedCardNumber;
	private String registrationCode;

	/**
	 * Returns null, not false, when opt-in was never set.
	 */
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
	public String getCustomerNumber() {
		return customerNumber;
	}
	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}
	public String getPrintedCardNumber() {
		return printedCardNumber;
	}
	public void setPrintedCardNumber(String printedCardNumber) {
		this.printedCardNumber = printedCardNumber;
	}
	public String getRegistrationCode() {
		return registrationCode;
	}
	public void setRegistrationCode(String registrationCode) {
		this.registrationCode = registrationCode;
	}
}
