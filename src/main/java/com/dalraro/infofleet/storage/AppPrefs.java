/*
 * Wraps one private SharedPreferences file named after ApiConstants.appName, with a typed setter
 * and getter for each stored setting. Every setter writes a single key and saves with commit,
 * while the clear methods remove a key and save with apply. Getters fall back to an empty string,
 * 0 or false when a key was never written. Instances opened on the same file name read and write
 * the same data.
 */
package com.dalraro.infofleet.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
 /**
  * Derived from the app name, so changing either constant points this class at a different, empty
  * file.
  */
 private String prefsName = ApiConstants.appName;
 
 private final String vehicleSelectedKey = "VehicleSelected";
 private final String vehicleDriverCountKey = "VehicleDriverCount";
 private final String byVehicleSelectedKey = "ByVehicleSelected";
 private final String fromReportTypeKey = "FromReportTypeScreen";
 private final String toAlertFromMenuKey = "ToAlertFromMenu";
 private final String tokenKey = "TokenString";
 private final String validateSessionKey = "validateseesion";
 private final String usernameKey = "username";
 private final String passwordKey = "password";
 private final String accountNoKey = "accountno";
 private final String passStateKey = "passstate";
 /**
  * The default for string getters, so a stored empty string cannot be told apart from an absent
  * key.
  */
 private final String emptyValue = "";
 private final String selVehiclesKey = "selVehicles";
 private final String selDriversKey = "selDrivers";
 private final String commandVehicleKey = "command_vehicle";
 private final String backVehicleIdsKey = "back_vehicleIds";
 private final String backDriverIdsKey = "back_driverIds";
 private final String selVehicleIdsKey = "sel_vehicleIds";
 private final String vehCountKey = "vehcount";
 private final String baseUrlKey = "baseurl";
 /**
  * Stores the spinner position as an int under the literal "servername"; the separate "server" key
  * holds a string.
  */
 private final String serverPositionKey = "servername";
 private final String serverKey = "server";
 private final String customerNameKey = "customername";
 private final String commandDriverKey = "command_driver";
 private final String driverIdKey = "driverid";
 private final String commandVehicleUniqueIdKey = "command_vehicle_uniqueid";
 private final String commandVehicleDetailKey = "command_vehicle_detail";
 private final String commandDriverUniqueIdKey = "command_driver_uniqueid";
 private final String commandDriverDetailKey ="command_driver_detail" ;
 /**
  * The stored key literal is "supplerId". Changing it would leave earlier values unreadable.
  */
 private final String supplierIdKey = "supplerId" ;
 /**
  * The literal "0" is the actual key name for the selection mode, not a value. Altering it orphans
  * the stored mode.
  */
 private final String selectionModeKey = "0" ;
 
public Context context;
 private SharedPreferences prefs;
 /**
  * Opening the file needs a valid Context; each instance keeps that Context and the preferences
  * handle for later calls.
  */
 public AppPrefs(Context ctx){
 this.context=ctx;
 prefs =context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
 }
 //Vehicle Driver Count
 public void setVehicleDriverCount(int vehicleDriverCount)
  {SharedPreferences.Editor editor=prefs.edit(); 
   editor.putInt(vehicleDriverCountKey, vehicleDriverCount);
   // commit writes to disk synchronously and returns a success flag, which is ignored here.
   editor.commit();
  }
  /**
   * Returns 0 when no count has been saved.
   */
  public int getVehicleDriverCount()
  { return prefs.getInt(vehicleDriverCountKey,0); }
 
 
 
 //From Report Type Screen
 public void setFromReportTypeScreen(Boolean flag){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putBoolean(fromReportTypeKey,flag);
  editor.commit();
 }
  public boolean isFromReportTypeScreen()
  { return prefs.getBoolean(fromReportTypeKey,false); }
 
 
 //To Alert Sub Menu from Menu
 public void setToAlertFromMenu(Boolean flag){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putBoolean(toAlertFromMenuKey,flag);
  editor.commit();
 }
  public boolean isToAlertFromMenu()
  { return prefs.getBoolean(toAlertFromMenuKey,false); }
   
  
  //Set the Token String
 public void setTokenString(String token){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(tokenKey,token);
  editor.commit();
 }
 /**
  * Returns an empty string until a token has been stored.
  */
 public String getTokenString()
 { return prefs.getString(tokenKey,emptyValue); }
 
 //Set the Validate Session
 public void setValidateSession(String flag){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(validateSessionKey,flag);
  editor.commit();
 }
 //Set the Username
 public void setUsername(String username){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(usernameKey,username);
  editor.commit();
 }
 
 public String getUsername()
 { return prefs.getString(usernameKey,emptyValue); }
 
 //Clear Username
 public void clearUsername(){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.remove(usernameKey); 
  editor.apply();
 }
 
 //Set the Password
 public void setPassword(String password){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(passwordKey,password);
  editor.commit();
 }
 
 /**
  * Returns exactly the string last passed to setPassword, or empty if none was stored.
  */
 public String getPassword()
 { return prefs.getString(passwordKey, emptyValue); }
 
 //Clear Password
 public void clearPassword(){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.remove(passwordKey); 
  editor.apply();
 }
 
 //Set the AccountNo
 public void setAccountNo(String accountno){
 SharedPreferences.Editor editor=prefs.edit(); 
 editor.putString(accountNoKey,accountno);
 editor.commit();
 }
 
 public String getAccountNo()
 { return prefs.getString(accountNoKey, emptyValue); }
 
 //Set the PassState
 public void setPassState(boolean flag){
 SharedPreferences.Editor editor=prefs.edit(); 
 editor.putBoolean(passStateKey,flag);
 editor.commit();
 }

 public boolean isPassState()
 { return prefs.getBoolean(passStateKey, false); }
 
 
 //ClearAccountNo
 public void clearAccountNo(){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.remove(accountNoKey); 
  editor.apply();
 }
 
 //SelVehicleIds
 public void setSelVehicleIds(String selVehicleIds){
 SharedPreferences.Editor editor=prefs.edit(); 
 editor.putString(selVehicleIdsKey,selVehicleIds);
 editor.commit();
 }
 
 public String getSelVehicleIds()
 { return prefs.getString(selVehicleIdsKey, emptyValue); }
 
 
 //SelDrivers
 public void setSelDrivers(String selDrivers){
 SharedPreferences.Editor editor=prefs.edit(); 
 editor.putString(selDriversKey,selDrivers);
 editor.commit();
 }
 
 
 public String getSelDrivers()
 { return prefs.getString(selDriversKey, emptyValue); }
 
 
 //SelVehicles
 public void setSelVehicles(String selVehicles){
 SharedPreferences.Editor editor=prefs.edit(); 
 editor.putString(selVehiclesKey,selVehicles);
 editor.commit();
 }
 
 
 public String getSelVehicles()
 { return prefs.getString(selVehiclesKey, emptyValue); }
 
 
 
 //Set the command Vehicle
 public void setCommandVehicle(String commandVehicle){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(commandVehicleKey,commandVehicle);
  editor.commit();
 }
 /**
  * Reads a key that defaults to false when it was never written.
  */
 public boolean isByVehicleSelected()
 { return prefs.getBoolean(byVehicleSelectedKey,false); }
 
 
 public String getCommandVehicle()
 { return prefs.getString(commandVehicleKey, emptyValue); }
 
 
 //Set the server spinner position
 public void setServerPosition(int serverPosition){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putInt(serverPositionKey,serverPosition);
  editor.commit();
 }
 public int getServerPosition()
 { return prefs.getInt(serverPositionKey, 0); }
 
 
 //Set the baseUrl
 public void setBaseUrl(String baseUrl){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(baseUrlKey,baseUrl);
  editor.commit();
 }
 /**
  * Returns empty when unset, not ApiConstants.baseUrl, so callers must handle the empty case
  * themselves.
  */
 public String getBaseUrl()
 { return prefs.getString(baseUrlKey, emptyValue); }
 
 
 
 //Set the Vehicle Count
 public void setVehCount(int count){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putInt(vehCountKey,count);
  editor.commit();
 }
  public int getVehCount()
  { return prefs.getInt(vehCountKey,0); }
 
 
  public void setServer(String server){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(serverKey,server);
  editor.commit();
 }
  public String getServer()
  { return prefs.getString(serverKey, emptyValue); }
 
  
  public void setCustomerName(String customerName){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(customerNameKey,customerName);
  editor.commit();
 }
  public String getCustomerName()
  { return prefs.getString(customerNameKey, emptyValue); }
 
  public void setCommandDriver(String commandDriver){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(commandDriverKey,commandDriver);
  editor.commit();
 }
  public String getCommandDriver()
  { return prefs.getString(commandDriverKey, emptyValue); }
 
  /**
   * Driver id and the command vehicle and driver values are each kept under their own key, with
   * empty defaults.
   */
  public void setDriverId(String driverId){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(driverIdKey,driverId);
  editor.commit();
 }
  public String getDriverId()
  { return prefs.getString(driverIdKey, emptyValue); }
 
  
  public void setCommandVehicleUniqueId(String commandVehicleUniqueId){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(commandVehicleUniqueIdKey,commandVehicleUniqueId);
  editor.commit();
 }
  public String getCommandVehicleUniqueId()
  { return prefs.getString(commandVehicleUniqueIdKey, emptyValue); }
 
  
  public void setCommandVehicleDetail(String commandVehicleDetail){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(commandVehicleDetailKey,commandVehicleDetail);
  editor.commit();
 }
  public String getCommandVehicleDetail()
  { return prefs.getString(commandVehicleDetailKey, emptyValue); }
 
  
  
  public void setCommandDriverUniqueId(String commandDriverUniqueId){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(commandDriverUniqueIdKey,commandDriverUniqueId);
  editor.commit();
 }
  public String getCommandDriverUniqueId()
  { return prefs.getString(commandDriverUniqueIdKey, emptyValue); }
 
 public void setCommandDriverDetail(String commandDriverDetail){
  SharedPreferences.Editor editor=prefs.edit(); 
  editor.putString(commandDriverDetailKey,commandDriverDetail);
  editor.commit();
 }
   public String getCommandDriverDetail()
  { return prefs.getString(commandDriverDetailKey, emptyValue); }
   
   /**
    * Saves under the key whose literal is "supplerId".
    */
   public void setSupplierId(String supplerId){
   SharedPreferences.Editor editor=prefs.edit(); 
   editor.putString(supplierIdKey,supplerId);
   editor.commit();
 }
  public String getSupplierId()
  { return prefs.getString(supplierIdKey, emptyValue); }
  
  
  /**
   * Written under the key named "0"; getSelectionMode reads it back, or returns empty.
   */
  public void setSelectionMode(String selectionMode){
   SharedPreferences.Editor editor=prefs.edit(); 
   editor.putString(selectionModeKey,selectionMode);
   editor.commit();
 }
  public String getSelectionMode()
  { return prefs.getString(selectionModeKey, emptyValue); }
  
 
}
