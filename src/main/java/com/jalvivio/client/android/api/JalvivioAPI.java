package com.jalvivio.client.android.api;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.util.TokenInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * Every implementation must be serializable. Its fields must themselves be Serializable or
 * transient, and a Context must not be kept in a non-transient field, since Context is not
 * Serializable.
 */
public interface JalvivioAPI extends Serializable {

	/**
	 * Sign in with existing credentials
	 * @param context
	 * @param cardTemplateCode
	 * @param guestFields
	 * @return
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInvalidInputsException
	 * @throws PxInsufficientTokenScopeException
	 * @throws PxInsufficientAuthInfoException 
	 */
	public AccountInformation signIn(Context context, String cardTemplateCode, GuestAuthenticationFields guestFields) 
			throws IOException, PxException, PxInvalidTokenException, PxInvalidInputsException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException;
	
	
	/**
	 * Checks in at the given store.
	 * @param context
	 * @param store
	 * @return
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 * @throws PxException 
	 * @throws PxAlreadyCheckedInException 
	 */
	public CheckinReply checkIn(Context context, Store store) throws IOException, PxException, PxAlreadyCheckedInException, PxInvalidTokenException;
	
	
	/**
	 * Updates the default identity.
	 * @param context
	 */
	public void updateDefaultIdentity(Context context);
	
	/**
	 * Sign in with existing card 
	 * @param context
	 * @param cardNumber
	 * @return
	 * @throws PxException
	 * @throws IOException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException
	 */
	public AccountInformation signInWithExistingCard(Context context, String cardNumber) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	
	/**
	 * Sign in with existing SSO credentials
	 * @param context
	 * @return TokenInfo resulting authenticated.
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 * @throws PxException 
	 * @throws PxInsufficientAuthInfoException 
	 * @throws PxInsufficientTokenScopeException 
	 * @throws PxInvalidInputsException 
	 */
	public TokenInfo signInSSO(Context context, String cardTemplateCode, GuestAuthenticationFields guestFields, String clientId, String clientSecret, String scope) 
			throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;
	
	/**
	 * Getting ssoAccessToken
	 * @param context
	 * @param printedCardNumber
	 * @param clientId
	 * @param clientSecret
	 * @return sso access token.
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException
	 */
	public String ssoAccessToken(Context context, String printedCardNumber, String clientId,String clientSecret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	
	
	/**
	 * Returns information about an account.
	 * @param context
	 * @return
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 * @throws PxException 
	 */
	public AccountInformation getAccountInformation(Context context) throws IOException, PxException, PxInvalidTokenException;
	
	
	/**
	 * Return the enrollment configuration.
	 * @param context
	 * @param cardTemplateCode
	 * @return
	 * @throws IOException 
	 * @throws PxException 
	 * @throws PxInvalidTokenException 
	 */
	public EnrollmentConfig getEnrollmentConfig(Context context, String cardTemplateCode) throws IOException, PxException, PxInvalidTokenException;
	
	
	/**
	 * Returns user information
	 * @param context
	 * @param username
	 * @return
	 * @throws PxException 
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 */
	public UserInformation getUserInformation(Context context, String username) throws IOException, PxException, PxInvalidTokenException;
	
	
	/**
	 * Updates external accounts of an user.
	 * @param context, accessToken, username, list accounts
	 * @throws PxException 
	 * @throws PxInsufficientTokenScopeException 
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 */
	public void editExternalAccounts(Context context, String accessToken, String username, List<ExternalAccount> accounts) 
	throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException;

	
	/**
	 * Create a user and account with the given fields.
	 * @param context
	 * @param userFields
	 * @param accountFields
	 * @param uniqueFields
	 * @return
	 * @throws PxException 
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 * @throws PxInvalidInputsException 
	 * @throws PxUniquenessException 
	 */
	public String register(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;
	
	/**
	 * Create a user and account with the given fields.
	 * @param context
	 * @param userFields
	 * @param accountFields
	 * @param uniqueFields
	 * @param cardTemplateCode
	 * @return
	 * @throws PxException 
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 * @throws PxInvalidInputsException 
	 * @throws PxUniquenessException 
	 */
	public String createAndRegister(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;
	
	
	/**
	 * Send a verification email.
	 * @param context
	 * @param username
	 * @return
	 * @throws IOException 
	 * @throws PxInvalidTokenException 
	 * @throws PxException 
	 */
	public String sendVerificationEmail(Context context, String username) throws IOException, PxException, PxInvalidTokenException;
	
	
	/**
	 * Resets the account password and returns password change reply
	 * @param context
	 * @param printedCardNumber
	 * @param usernameOrEmail
	 * @param verificationCode
	 * @return passwordChangeReply
	 * @throws IOException 
	 * @throws PxInvalidInputsException 
	 * @throws PxException 
	 */
	public ResetPasswordReply resetPassword(Context context, String printedCardNumber, String usernameOrEmail, String verificationCode)  throws IOException, PxException, PxInvalidInputsException;
	
	
	/**
	 * Returns a list of nearby stores close to the given latitude and longitude
	 * @param context
	 * @param latitude
	 * @param longitude
	 * @param range
	 * @param maxLocations
	 * @return
	 * @throws PxException 
	 * @throws IOException 
	 */
	public List<Store> nearbyLocations(Context context, double latitude, double longitude,  Double range, Integer maxLocations) throws IOException, PxException;
	
	
	/**
	 * Returns all stores in a store group
	 * @param context
	 * @param storeGroupId
	 * @return
	 * @throws PxException 
	 */
	public List<Store> getStoresByStoreGroup(Context context, String storeGroupId) throws PxException;
	
	
	/**
	 * Return user messages 
	 * @param context
	 * @param username
	 * @throws PxException 
	 */
	public JSONObject getMyMessages(Context context, String username) throws PxException;
	
	
	/**
	 * Deletes a user message
	 * @param context
	 * @param username
	 * @param messageId
	 * @return deleteMyMessageReply
	 * @throws PxException 
	 */
	public JSONObject deleteMessage(Context context, String username, long messageId) throws PxException;
	
	/**
	 * Enables account auto-recharge with the given settings.
	 * @param context
	 * @throws PxException 
	 */
	public JSONObject autoRechargeEnabled(Context context, Double amount,Double triggerAmount, PaymentMethod paymentMethod,Address address) throws PxException;

	
	/**
	 * Disables account auto-recharge.
	 * @param context
	 * @param enable
	 * @return
	 * @throws PxException 
	 */
	public JSONObject autoRechargeDisable(Context context, Boolean enable) throws PxException;
	
	
	/**
	 * Return recharge history to user
	 * @param context
	 * @throws PxException 
	 */
	public JSONObject rechargeHistory(Context context) throws PxException;

	
	/**
	 * Return Payment Configurations 
	 * @param context
	 * @param cardTemplateCode
	 * @throws PxException 
	 */
	public PaymentConfig getPaymentConfig(Context context, String cardTemplateCode) throws PxException;
	
	
	/**
	 * Recharge user's account
	 * @param context
	 * @param amount
	 * @param paymentMethod
	 * @param address
	 * @return
	 * @throws PxException 
	 * @throws PxInvalidInputsException 
	 */
	public JSONObject recharge(Context context, Double amount,PaymentMethod paymentMethod, Address2 address) throws PxException, PxInvalidInputsException;


	/**
	 * Returns tokenInfo
	 * @return
	 */
	public TokenInfo getTokenInfo();
	

	/**
	 * Delete a card by given id.
	 * @param context
	 * @param cardId
	 * @param accessToken
	 * @return deleteSavedCardReply
	 * @throws PxException 
	 */
	public JSONObject deleteSavedCreditCard(Context context, String cardId, String accessToken) throws PxException;
	
	/**
	 * Returns true if a user is signed in.
	 * @return
	 */
	public boolean isSignedIn();

	/**
	 * @return int
	 * @param context
	 * Returns the index of the default card.
	 */
	public int getDefaultCardIndex(Context context);
	
	
	/**
	 * Return the card number of the default card.
	 * @param context
	 * @return String
	 */
	public String getDefaultCardNumber(Context context);
	
	
	/**
	 * @return List<String>
	 * @param context
	 * Returns the saved card numbers.
	 */
	public List<String> getSavedCards(Context context);
	
	/**
	 * Returns true if the card is saved.
	 * @param context
	 * @param cardnumber
	 * @return
	 */
	public boolean isCardSaved(Context context, String cardnumber);
	
	
	/**
	 * Returns the card number of the signed in user
	 * @return card number
	 */
	public String getCardNumber();
	
	
	/**
	 * Returns the card number for locationId provided.
	 * @param context
	 * @param locationId
	 * @return card number.
	 */
	public String getShortCardNumberForLocation(Context context, String locationId);

	
	/**
	 * Returns true if the user has a saved card.
	 * @param context
	 * @return
	 */
	public boolean hasSavedCard(Context context);
	
}
