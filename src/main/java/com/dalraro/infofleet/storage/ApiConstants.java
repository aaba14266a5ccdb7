/*
 * Holds app-wide string constants: server base addresses, the app name, and the method names of
 * the mobile service calls. Every field is public static but not final, so any code can reassign
 * one at runtime, and every later reader then sees the new value.
 */
package com.dalraro.infofleet.storage;

public class ApiConstants {
   /**
    * Service method names are plain strings that must match the server's names exactly, including
    * letter case.
    */
   public static String sendLogCommandsMethod = "sendLogForSendingCommands";
   //Mobile open ticket
    public static String openMobileTicketUrl = "http://helpdesk.example/openMobileTicket.php";
    
   
   /**
    * Scheduler and vehicle-driver method names.
    */
   public static String getVehicleDriversMethod = "getVehicleDrivers";
   public static String createUpdateEnableSchedulerMethod = "createUpdateEnableScheduler";
   public static String getEnableSchedulerListMethod = "getEnableSchedulerList";
   public static String deleteEnableSchedulerMethod = "deleteEnableScheduler";
   
   /**
    * Method names for command audit and pending-command checks.
    */
   public static String getCommandAuditLogMethod = "getCommandAuditLog";
   public static String checkPendingCommandNotificationMethod = "checkPendingCommandNotification";
   public static String getCommandScreenListMethod = "getCommandScreenList";
    
    /**
     * Production base address, ending in a slash so a method name can follow directly.
     */
    public static String baseUrl = "http://app.example/Infofleet-war/WRU/Mobile/";
    /**
     * Also names the SharedPreferences file that AppPrefs opens. Changing it makes stored settings
     * unreachable under the new name.
     */
    public static String appName = "Infofleet";
    
     /**
      * Development base addresses on a private network host, one for each server application.
      */
     public static String devBaseUrl = "http://192.168.0.145:8080/Infofleet-war/WRU/Mobile/";
    public static String devRapidBaseUrl = "http://192.168.0.145:8080/RapidI-war/WRU/Mobile/";

    // Associate all api methods
    public static String loginMethod = "Login";
    public static String appServersMethod = "APPServers";
    public static String dashboardMethod = "dashBoard";
    
    public static String getHistoryMethod = "getHistory";
    public static String getVehicleModesMethod = "getVehicleModes";
    /**
     * Holds the same string as getFleetGroupsListMethod, so both constants name one server method.
     */
    public static String getFleetGroupsMethod = "getFleetGroups";

    public static String liveStatusMethod = "liveStatus";
    public static String liveStatusForVehicleMethod = "liveStatusForVehicle";
    public static String getAlertDetailsMethod = "getAlertDetails";
    public static String getAlertListMethod = "getAlertList";
    public static String getAlertDetailsByVehicleMethod = "getAlertDetailsByVehicle";
    
  
    
    //for cancel session
    public static String logoutMethod = "Logout";
    /**
     * Vehicle, command and report method names.
     */
    public static String getVehiclesMethod = "getVehicles";
    public static String getFleetGroupsListMethod = "getFleetGroups";
    public static String getCommandListMethod = "getCommandList";
    public static String sendCommandToDeviceMethod = "sendCommandToDevice";
    public static String getReportTypesMethod = "getReportTypes";
    public static String orderReportsMethod = "orderReports";
    public static String processReportsMethod = "processReports";
    public static String getDriversMethod = "getDrivers";
    public static String getCommandAndSimNoMethod = "getCommandAndSimNo";
    
    
        /**
         * Method name for sharing a location.
         */
        public static String shareLocationMethod = "shareLocation";


}
