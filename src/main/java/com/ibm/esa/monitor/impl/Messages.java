/*
 * Holds the monitor package's localized text as public static String fields that Eclipse NLS fills
 * from a properties bundle. When the class is first loaded, the static initializer calls
 * reloadMessages, which passes BUNDLE_NAME and this class to NLS.initializeMessages. NLS then
 * gives each public, static, non-final String field the value whose key equals the field's name.
 * Callers read the fields directly, so the text is shared process-wide and changes for every later
 * reader when reloadMessages runs again.
 */
package com.ibm.esa.monitor.impl;

import org.eclipse.osgi.util.NLS;

/**
 * Messages for the monitor.impl package
 * 
 */
public class Messages extends NLS {
   private static final String COPYRIGHT =
      "(C) Copyright ExampleCorp 2006."; //$NON-NLS-1$

   /**
    * Base name of the bundle: NLS turns the dots into slashes to find
    * com/ibm/esa/monitor/impl/messages.properties, trying locale-suffixed variants of it first.
    * Because this field is private and final, NLS does not treat it as a message field.
    */
   private static final String BUNDLE_NAME = "com.ibm.esa.monitor.impl.messages"; //$NON-NLS-1$

   /**
    * Fields are matched to keys by name: plugin_starting receives the value stored under the key
    * plugin_starting. If a field is renamed without renaming its key, the field ends up holding
    * NLS's missing-message placeholder instead of real text.
    */
   public static String plugin_starting;

   public static String plugin_started;

   public static String plugin_stopping;

   public static String plugin_stopped;

   public static String plugin_stop_error;
   
   /**
    * The start and stop activator keys come in pairs, but status and heartbeat appear in a
    * different order in the two lists. This has no effect, because NLS matches by name only.
    */
   public static String plugin_start_error_activator;

   public static String plugin_start_inventory_activator;

   public static String plugin_start_heartbeat_activator;

   public static String plugin_start_status_activator;

   public static String plugin_start_sysinfo_activator;

   public static String plugin_start_monitor_activator;

   public static String plugin_stop_error_activator;

   public static String plugin_stop_inventory_activator;

   public static String plugin_stop_status_activator;

   public static String plugin_stop_heartbeat_activator;

   public static String plugin_stop_sysinfo_activator;

   public static String plugin_stop_monitor_activator;

   public static String service_start;

   public static String service_stop;

   public static String not_a_integer;

   public static String not_a_boolean;

   public static String not_a_string;

   public static String not_a_calendar;
   
   public static String not_a_long;

   public static String not_specified;

   /**
    * Names such as cannot_b_lt_0 are used exactly as written, and the properties entry must carry
    * the identical key for the field to be filled.
    */
   public static String cannot_b_lt_0;

   public static String cannot_b_empty;

   public static String operational_notification_subject;
   /**
    * provider_bad_filter and monprofile_provider_bad_filter are separate keys that NLS fills
    * independently. Each needs its own properties entry, even when the two texts are the same.
    */
   public static String provider_bad_filter;
   public static String provider_ill_suited;

   public static String monitor_service_description;
   public static String monitor_not_configured;
   public static String monitor_stopped_manual;
   public static String monitor_stopped_reboot;
   public static String monitor_running;
   public static String monitor_unknown;
   public static String monitor_start_error;
   
   public static String monitor_system_created;
   /**
    * Java forbids two fields with one name, so each key here is declared once. If the properties
    * file lists a key twice, the later entry wins, because loading goes through
    * java.util.Properties and later puts overwrite earlier ones.
    */
   public static String monitor_duplicate_system;
   public static String monitor_system_filtered_out;
   
   public static String monitor_primary_system_filtered_out;
   public static String monitor_creating_system;
   public static String monitor_system_error;
   public static String monitor_system_updated;
   public static String monitor_system_updated_config;
   public static String monitor_system_deleted_config;
   public static String monitor_missing_system_id;
   
   public static String monitor_system_admin_service_description;
   public static String monitor_system_close_error;
   public static String monitor_system_delete_error;
   
   public static String monitor_system_ineligible_missing_manufacturer;
   public static String monitor_system_ineligible_missing_model;
   public static String monitor_system_ineligible_missing_serial;
   public static String monitor_system_eligible;
   
   public static String monsystem_service_description;
   public static String monsystem_service_dead;
   public static String monsystem_nosysfilters;
   public static String monsystem_sysfilter_error;
   public static String monsystem_nosrvfilters;
   public static String monsystem_srvfilter_error;
   public static String monsystem_service_registered;
   public static String monsystem_service_updated;
   
   public static String monserviceadmin_service_description;
   public static String monservice_not_enabled_status;
   public static String monservice_not_activated_status;
   public static String monservice_running_status;
   public static String monservice_sleeping_status;
   
   public static String monservice_snapshot_store_load_error;
   public static String monservice_snapshot_store_save_error;
   /**
    * The key is spelled monservice_snapshot_inital, and the properties entry must use the same
    * spelling or this field gets the placeholder.
    */
   public static String monservice_snapshot_inital;
   public static String monservice_store_set_props;
   public static String monservice_store_get_props;
   public static String monservice_snapshot_loading;
   public static String monservice_snapshot_saving;
   public static String monservice_snapshot_recovering;
   public static String monservice_snapshot_taking;
   public static String monservice_snapshot_take;
   public static String monservice_snapshot_recover;
   public static String monservice_snapshot_recover_bad_path;
   public static String monservice_invoke_cancelled;
   public static String monservice_already_activated;
   public static String monservice_activated;
   public static String monservice_not_activated;
   public static String monservice_activating;
   public static String monservice_deactivating;
   public static String monservice_deactivated;
   
   public static String monservice_provider_error;
   public static String monservice_invoke_error;
   public static String monservice_invoke;
   
   public static String monprofile_add_system;
   public static String monprofile_modify_system;
   public static String monprofile_remove_system;
   
   public static String monprofile_add_provider;
   public static String monprofile_remove_provider;
   public static String monprofile_found_provider;
   public static String monprofile_add_service;
   public static String monprofile_remove_service;
   public static String monprofile_service_dead;
   /**
    * NLS assigns only fields that are public, static and not final, so these declarations must
    * keep exactly those modifiers. The private and final fields of this class are passed over.
    */
   public static String monprofile_scheduling_long_term;
   public static String monprofile_scheduling_short_term;
   public static String monprofile_config_updated;

   
   public static String monprofile_schedule_expired;
   public static String monprofile_schedule_enabled;
   public static String monprofile_schedule_disabled;
   public static String monprofile_poller_running;
   public static String monprofile_poller_schedule;
   public static String monprofile_no_missed_collection;

   public static String monprofile_collection_required_disabled;
   public static String monprofile_collection_required;
   public static String monprofile_collection_checking;
   public static String monprofile_collection_initial;
   public static String monprofile_collection_missed;
   public static String monprofile_collection_skipped;
   public static String monprofile_create_filter_error;
   public static String monprofile_attaching_service_error;
   public static String monprofile_provider_bad_filter;
   public static String monprofile_provider_ill_suited;
   public static String monprofile_closing_associator;
   
   public static String monsysadmin_system_create_error;
   public static String monsysadmin_system_delete_error;
   public static String monsysadmin_system_update_error;
   public static String monsysadmin_system_listing_error;
   
   public static String monplan_activate;
   public static String monplan_activate_error;
   public static String monplan_deactivate;
   public static String monplan_deactivate_error;
   
   /**
    * A field with no matching key is not left null: NLS fills it with placeholder text that names
    * the missing key. If the bundle file cannot be found at all, NLS does the same for every
    * field.
    */
   public static String error_resource_filter_service_description;
   public static String error_reference_code_filter_service_description;
   public static String error_code_filter_symptom;
   public static String error_code_symptom_filtered;
   public static String error_resource_filter_deleted;
   public static String error_resource_filter_obtaining_config;
   public static String error_resource_filter_deleting_config;
   public static String error_resource_filter_symptom;
   public static String error_resource_symptom_filtered;
   public static String error_resource_filter_id_missing;
   public static String error_resource_filter_config_not_obtained;
   public static String error_resource_filter_duplicate_range;
   
   public static String error_service_gen_test;
   public static String error_service_gen_test_manual;
   public static String error_service_comm_error;
   public static String error_service_config_update_error;
   public static String error_service_list_configs;
   public static String error_service_report_symptom;
   public static String error_service_reporter_unavailable;
   
   public static String error_config_closing_system_error;
   public static String error_config_closing_profile_error;
   public static String error_config_delete_profile;
   public static String error_config_config_updated;
   public static String error_config_missing_profile_id;
   
   public static String error_test_error_desc;
   
   public static String error_monitoring_service_description;
   public static String error_profile_enable_symptom_error;
   public static String error_profile_disable_symptom_error;
   
   public static String error_suppressor_service_description;
   public static String error_suppressor_filter_symptom;
   public static String error_suppressor_symptom_filtered;
   public static String error_suppressor_config_updated;
   public static String error_suppressor_updated;
   public static String error_suppressor_bad_interval_units;
   public static String error_suppressor_no_last_error;
   public static String error_suppressor_last_error;
   public static String error_suppressor_black_out_ends;
   public static String error_suppressor_blackout_disabled;
   public static String error_suppressor_ignoring_test;
   
   public static String error_state_last_error_parse_error;
   public static String error_state_load_error;
   public static String error_state_save_error;
   
   /**
    * Each value is the raw text from the bundle. Any placeholder markers in it are left for the
    * caller to substitute, for example through NLS.bind.
    */
   public static String inventory_collection_initial;
   public static String inventory_collection_manual;
   public static String inventory_collection_auto;
   public static String inventory_collection_not_active;
   public static String inventory_collection_promoted_to_full;
   public static String inventory_nothing_to_report;
   public static String inventory_collection_cancelled;
   public static String inventory_collection_initiated;
   public static String inventory_collection_failed;
   
   public static String inventory_reporter_unavailable;
   public static String inventory_service_provider_error;
   public static String inventory_service_config_update_error;
   public static String inventory_service_list_configs;
   public static String inventory_monitoring_service_description;
   
   public static String inventory_policy_service_dead;
   public static String inventory_policy_inventory_failed;
   public static String inventory_policy_processing_out_of_sequence;
   public static String inventory_policy_system_not_found;
   public static String inventory_policy_service_type_not_found;
   public static String inventory_policy_service_type_found;
   public static String inventory_policy_force_collection;
   public static String inventory_policy_force_collection_error;
   
   public static String inventory_config_closing_system_error;
   public static String inventory_config_closing_profile_error;
   public static String inventory_config_delete_profile;
   public static String inventory_config_config_updated;
   public static String inventory_config_missing_profile_id;

   /**
    * Because these fields are public and mutable, any code may reassign them. Such a change lasts
    * only until the next reloadMessages call overwrites it.
    */
   public static String heartbeat_monitoring_service_description;
   public static String heartbeat_manual;
   public static String heartbeat_auto;
   public static String heartbeat_sending_heartbeat;
   public static String heartbeat_initial;
   public static String heartbeat_reporter_unavailable;
   public static String heartbeat_service_comm_error;
   public static String heartbeat_service_config_update_error;
   public static String heartbeat_service_list_configs_error;
   public static String heartbeat_config_closing_system_error;
   public static String heartbeat_config_closing_profile_error;
   public static String heartbeat_config_delete_profile;
   public static String heartbeat_config_config_updated;
   public static String heartbeat_config_missing_profile_id;
   public static String heartbeat_service_provider_error;

   public static String status_service_list_configs;
   public static String status_service_config_update_error;
   public static String status_config_config_updated;
   public static String status_config_closing_profile_error;
   public static String status_config_delete_profile;
   public static String status_config_closing_system_error;
   
   public static String status_collection_manual;
   public static String status_collection_initial;
   public static String status_collection_promoted_to_full;
   public static String status_collection_initiated;
   public static String status_collection_failed;
   
   public static String status_reporter_unavailable;
   public static String status_collection_cancelled;
   public static String status_nothing_to_report;
   public static String status_service_provider_error;
   
   public static String cuod_filter_service_description;
   public static String cuod_failed_to_create_inv_file;
   public static String cuod_event;
   
   public static String sysinfo_service_description;
   public static String sysinfo_polled;
   public static String sysinfo_checksum;
   public static String sysinfo_checksum_not_changed;
   public static String sysinfo_save_error;
   public static String sysinfo_parse_error;
   public static String sysinfo_state_load_error;
   public static String sysinfo_state_save_error;

   /**
    * Fields at the end of the class are filled in the same pass as those at the top. NLS walks the
    * declared fields by reflection, so position in the file has no effect.
    */
   public static String testnotif_unregistered_exception;
   public static String testnotif_service_description;
   public static String testnotif_test_event_desc;
   public static String testnotif_test_subject;
   public static String testnotif_notification_message;
   
   /**
    * Final and not public, so NLS leaves this field untouched.
    */
   static final long serialVersionUID = 10000L;

   static {
      // This runs once during class initialization, which completes before another class can read
      // any field. Callers therefore see loaded text or placeholders, never the null default.
      reloadMessages();
   }
   
   /**
    * Reload messages from bundles
    */
   public static void reloadMessages() {
      // Re-reads the bundle and overwrites every message field. The variant file is chosen by the
      // default locale at call time, so calling this after a locale change switches the text for
      // all later reads. Strings that callers already fetched keep their old values.
      NLS.initializeMessages(BUNDLE_NAME, Messages.class);
   }

}
