package unnamed;

/**
 * Layout ids of the export and recording dialogs and their list rows, each starting out as its R.layout value.
 */
public abstract class Layouts {
    public static int bounceDialog = R.layout.bounce_dialog;
    public static int checkListItem = R.layout.check_list_item;
    public static int choiceListItem = R.layout.choice_list_item;
    public static int exportSettingsDialog = R.layout.export_settings_dialog;
    public static int exportSetupDialog = R.layout.export_setup_dialog;
    public static int multiExportDialog = R.layout.multi_export_dialog;
    public static int recordingInfo = R.layout.recording_info;
    public static int resampleDialog = R.layout.resample_dialog;
    public static int sampleRateDialog = R.layout.sample_rate_dialog;
    public static int saveOptionsDialog = R.layout.save_options_dialog;
    public static int valueListItem = R.layout.value_list_item;
}
