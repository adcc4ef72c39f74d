/*
 * Runs a webcam-viewer MIDlet. At start it reads server URLs and stored settings, shows a splash
 * screen, and then drives the screens built here from one commandAction dispatcher keyed on the
 * current Displayable. Network work goes through one lazily started Loader. Each request method
 * records the screen to return to, shows the loading screen and gives the loader a URL with a type
 * code. dataReceived branches on that same code: 1 is PIN login, 2 the camera list, 3 the stream,
 * 4 the camera password and 5 the version check. Follow-up steps after a successful login are
 * scheduled on a shared Timer with a one-second delay, and settings persist as three records
 * loaded in startApp and written back in exitApp.
 */
package lanvirel;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Loader;
import unnamed.LoadingScreen;
import unnamed.SplashScreen;
import unnamed.StreamTask;
import unnamed.StringUtil;
import unnamed.Texts;
import unnamed.UserListTask;
import unnamed.WebcamView;

/**
 * Keeps both UI state and fetched camera data. names and infos are parallel arrays indexed by a
 * camera's position across all pages. webcamInfo holds the fields of whichever camera is being
 * acted on, split from its infos entry on ';'.
 */
public class MyWebcam extends MIDlet implements CommandListener {

    /**
     * Localized strings are resolved once at class load. MAIN_MENU, HELP_MENU and the SETT_*_MENU
     * values are later split on ';' into list entries, so their entry order must match the index
     * switches in commandAction and the stored setting indexes.
     */
    private static final String ERROR_TITLE = Texts.get("Error");
    private static final String UPDATE_TITLE = Texts.get("UPDATE");
    private static final String A_ERR_1 = Texts.get("A_ERR_1");
    private static final String A_ERR_2 = Texts.get("A_ERR_2");
    private static final String A_ERR_3 = Texts.get("A_ERR_3");
    private static final String A_ERR_4 = Texts.get("A_ERR_4");
    private static final String A_ERR_5 = Texts.get("A_ERR_5");
    private static final String A_ERR_6 = Texts.get("A_ERR_6");
    private static final String A_ERR_7 = Texts.get("A_ERR_7");
    private static final String EXIT = Texts.get("Exit");
    private static final String BACK = Texts.get("Back");
    private static final String CANCEL = Texts.get("Cancel");
    private static final String LOGIN = Texts.get("Login");
    private static final String OK = Texts.get("OK");
    private static final String SELECT = Texts.get("Select");
    private static final String SAVE = Texts.get("Save");
    private static final String NEXT_PAGE = Texts.get("Next_Page");
    private static final String PREV_PAGE = Texts.get("Prev_Page");
    /**
     * Commands are shared by every screen and compared by identity in commandAction, so each
     * screen must add these exact instances.
     */
    private static final Command EXIT_COMMAND = new Command(EXIT, Command.BACK, 1);
    private static final Command BACK_COMMAND = new Command(BACK, Command.BACK, 1);
    private static final Command CANCEL_COMMAND = new Command(CANCEL, Command.CANCEL, 1);
    private static final Command LOGIN_COMMAND = new Command(LOGIN, Command.OK, 2);
    private static final Command SAVE_COMMAND = new Command(SAVE, Command.OK, 2);
    private static final Command SELECT_ITEM_COMMAND = new Command(SELECT, Command.SCREEN, 2);
    private static final Command NEXT_PAGE_COMMAND = new Command(NEXT_PAGE, Command.SCREEN, 3);
    private static final Command PREV_PAGE_COMMAND = new Command(PREV_PAGE, Command.SCREEN, 4);
    private static final String MAIN_MENU = Texts.get("MAIN_MENU");
    private static final String WEBCAM_TEXT = Texts.get("WEBCAM_TEXT");
    private static final String HELP_MENU = Texts.get("HELP_MENU");
    private static final String HELP_FORM1 = Texts.get("HELP_FORM1");
    private static final String HELP_FORM2 = Texts.get("HELP_FORM2");
    private static final String HELP_FORM3 = Texts.get("HELP_FORM3");
    private static final String HELP_FORM4 = Texts.get("HELP_FORM4");
    private static final String HELP_FORM5 = Texts.get("HELP_FORM5");
    private static final String LANVIREL = Texts.get("LANVIREL");
    private static final String SETT_PASS = Texts.get("SETT_PASS");
    private static final String SETT_FORMAT = Texts.get("SETT_FORMAT");
    private static final String SETT_PASS_MENU = Texts.get("SETT_PASS_MENU");
    private static final String SETT_FORMAT_MENU = Texts.get("SETT_FORMAT_MENU");
    private static final String PASS = Texts.get("PASS");
    /**
     * savePassword and imageFormat are selected indexes of the two settings choice groups; a
     * savePassword of 1 means the PIN is copied to savedPassword and prefilled in the PIN field.
     */
    public static Display display;
    public static String version;
    public static String tomcatUrl;
    public static String phpUrl;
    public static String savedPassword;
    public static int savePassword;
    public static int imageFormat;
    public static Image thumbImage;
    public static Image webImage;
    public static Image ptzImage;
    public static Image webLockedImage;
    public static Image ptzLockedImage;
    private SplashScreen splashScreen;
    private Form aboutForm;
    private Form loginForm;
    private Form pinForm;
    private Form settingsForm;
    private Form helpForm;
    private Form webcamTextForm;
    private List mainMenu;
    private List pageList;
    private List helpMenu;
    private Loader loader;
    private LoadingScreen loadingScreen;
    private ChoiceGroup passwordChoice;
    private ChoiceGroup formatChoice;
    private TextField loginPasswordField;
    private TextField pinField;
    /**
     * previousDisplayable is where the loading screen's Cancel returns, and each request method
     * sets it before showing the loading screen; pageListScreen is the camera list most recently
     * built by getPageList.
     */
    private Displayable previousDisplayable;
    private Displayable pageListScreen;
    private String[] names;
    private String[] infos;
    private String[] webcamInfo;
    private String[] userData;
    private String password;
    private String pin;
    private String url;
    /**
     * Camera lists are paged 20 entries at a time; currentPage is 1-based and clamped to
     * 1..pageCount by the page commands.
     */
    private int webcamCount;
    private int pageCount;
    private int currentPage;
    /**
     * Shared by continueLogin and continueEyeLogin and cancelled in destroyApp.
     */
    private Timer timer = new Timer();

    /**
     * Settings are loaded before any screen is built, because the PIN field and both choice groups
     * take their initial values from savePassword, savedPassword and imageFormat when first
     * created. display must be assigned first since showAlert and every screen switch use it.
     */
    public void startApp() {
        display = Display.getDisplay(this);
        version = getAppProperty("MIDlet-Version");
        tomcatUrl = getAppProperty("Server-Tomcat-URL");
        phpUrl = getAppProperty("Server-PHP-URL");
        loadSettings();
        System.out.println("savePassword = " + savePassword);
        System.out.println("imageFormat = " + imageFormat);
        loadThumb();
        loadImages();
        splashScreen = new SplashScreen(this);
        display.setCurrent(splashScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Cancelling the timer discards any follow-up task still waiting out its one-second delay.
        timer.cancel();
    }

    /**
     * Dispatches first on which screen raised the command, then on the command itself, so a
     * command reused by several screens acts differently on each.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == mainMenu) {
            if (c == List.SELECT_COMMAND || c == SELECT_ITEM_COMMAND) {
                // Positions follow the entries of MAIN_MENU: 0 and 1 request the plain and PTZ
                // camera lists, 2 the PIN form, 3 settings, 4 help, 5 the info text, 6 the version
                // check and 7 about.
                switch (mainMenu.getSelectedIndex()) {
                    case 0:
                        loadPage(2, d);
                        break;
                    case 1:
                        loadPage(3, d);
                        break;
                    case 2:
                        display.setCurrent(getPinForm());
                        break;
                    case 3:
                        display.setCurrent(getSettingsForm());
                        break;
                    case 4:
                        display.setCurrent(getHelpMenu());
                        break;
                    case 5:
                        display.setCurrent(getWebcamTextForm());
                        break;
                    case 6:
                        loadPage(4, d);
                        break;
                    case 7:
                        display.setCurrent(getAboutForm());
                        break;
                }
            } else {
                // Any command other than a selection (only Exit is added to the main menu) leaves
                // the application.
                exitApp();
            }
        } else if (d == pageList) {
            if (c == List.SELECT_COMMAND || c == SELECT_ITEM_COMMAND) {
                // infos is null when the last list response was empty, so a selection is ignored.
                if (infos != null) {
                    int index = pageList.getSelectedIndex();
                    // The list shows only the current page, so its index is turned into a global
                    // one: selecting row 2 on page 3 gives 2 + (3 - 1) * 20 = 42.
                    if (pageCount > 1) {
                        index += (currentPage - 1) * 20;
                    }
                    // Re-parsed here because getPageList leaves webcamInfo null after building the
                    // rows.
                    webcamInfo = StringUtil.split(infos[index], ";", 1);
                    // Field 4 of "1" or "True" marks a password-protected camera, which goes
                    // through the login form. Any other value streams at once.
                    if (webcamInfo[4].equals("1") || webcamInfo[4].equals("True")) {
                        previousDisplayable = display.getCurrent();
                        display.setCurrent(getLoginForm());
                    } else {
                        loadWebcamStream();
                    }
                }
            } else if (c == NEXT_PAGE_COMMAND) {
                currentPage++;
                if (currentPage > pageCount) {
                    currentPage = pageCount;
                }
                display.setCurrent(getPageList());
            } else if (c == PREV_PAGE_COMMAND) {
                currentPage--;
                if (currentPage < 1) {
                    currentPage = 1;
                }
                display.setCurrent(getPageList());
            } else {
                // Back from the camera list returns to the main menu.
                display.setCurrent(getMainMenu());
            }
        } else if (d == helpMenu) {
            if (c == List.SELECT_COMMAND || c == SELECT_ITEM_COMMAND) {
                switch (helpMenu.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(getHelpForm(HELP_FORM1));
                        break;
                    case 1:
                        display.setCurrent(getHelpForm(HELP_FORM2));
                        break;
                    case 2:
                        display.setCurrent(getHelpForm(HELP_FORM3));
                        break;
                    case 3:
                        display.setCurrent(getHelpForm(HELP_FORM4));
                        break;
                    case 4:
                        display.setCurrent(getHelpForm(HELP_FORM5));
                        break;
                }
            } else {
                display.setCurrent(getMainMenu());
            }
        } else if (d == aboutForm) {
            if (c == BACK_COMMAND) {
                display.setCurrent(getMainMenu());
            }
        } else if (d == webcamTextForm) {
            if (c == BACK_COMMAND) {
                display.setCurrent(getMainMenu());
            }
        } else if (d == settingsForm) {
            if (c == BACK_COMMAND) {
                display.setCurrent(getMainMenu());
            } else if (c == SAVE_COMMAND) {
                // Save only updates the static values; they are written to the record store later,
                // by saveSettings during exitApp.
                savePassword = passwordChoice.getSelectedIndex();
                imageFormat = formatChoice.getSelectedIndex();
                display.setCurrent(getMainMenu());
            }
        } else if (d == helpForm) {
            if (c == BACK_COMMAND) {
                display.setCurrent(getHelpMenu());
            }
        } else if (d == loadingScreen) {
            if (c == CANCEL_COMMAND) {
                // The loader is told to drop the pending request and the screen recorded by the
                // request method is restored.
                loader.cancelRequest();
                display.setCurrent(previousDisplayable);
            }
        } else if (d == pinForm) {
            if (c == BACK_COMMAND) {
                display.setCurrent(getMainMenu());
            } else if (c == LOGIN_COMMAND) {
                pin = pinField.getString();
                // With remembering on, the typed PIN replaces savedPassword, which saveSettings
                // persists on exit.
                if (savePassword == 1) {
                    savedPassword = pin;
                }
                loadLogin(d);
            }
        } else if (d == loginForm) {
            if (c == BACK_COMMAND) {
                // Returns to the camera list the password prompt was opened from.
                display.setCurrent(pageListScreen);
            } else if (c == LOGIN_COMMAND) {
                password = loginPasswordField.getString();
                login();
            }
        }
    }

    /**
     * Stream URL is camera field 0 followed by field 6.
     */
    private String getStreamUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(webcamInfo[0]);
        buffer.append(webcamInfo[6]);
        System.out.println(buffer.toString());
        return buffer.toString();
    }

    /**
     * Camera login URL is field 0 followed by field 5, then the username and password parameters.
     * Only the password from the login form is filled in.
     */
    private String getLoginUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(webcamInfo[0]);
        buffer.append(webcamInfo[5]);
        buffer.append("&username=");
        buffer.append("&password=");
        buffer.append(password);
        return buffer.toString();
    }

    /**
     * abc=1 requests the plain camera list; getPtzEyeListUrl asks for abc=2 and is otherwise
     * identical.
     */
    private String getEyeListUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(phpUrl);
        buffer.append("j2meNew/eye_list.php?abc=1");
        return buffer.toString();
    }

    private String getPtzEyeListUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(phpUrl);
        buffer.append("j2meNew/eye_list.php?abc=2");
        return buffer.toString();
    }

    /**
     * userData[1] is the second field of a successful type-1 login response, so this URL can only
     * be built after that response has arrived.
     */
    private String getUserListUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(phpUrl);
        buffer.append("j2meNew/user_list.php?ID=");
        buffer.append(userData[1]);
        return buffer.toString();
    }

    private String getUserLoginUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(phpUrl);
        buffer.append("j2meNew/user_login.php?pin=");
        buffer.append(pin);
        return buffer.toString();
    }

    /**
     * Runs after a camera password is accepted; StreamTask receives this MIDlet and starts one
     * second later on the shared timer.
     */
    public void continueEyeLogin() {
        System.out.println("continueEyeLogin called");
        StreamTask task = new StreamTask(this);
        timer.schedule(task, 1000);
    }

    /**
     * Runs after a PIN login succeeds; UserListTask receives this MIDlet and starts one second
     * later on the shared timer.
     */
    public void continueLogin() {
        System.out.println("continueLogin called");
        UserListTask task = new UserListTask(this);
        timer.schedule(task, 1000);
    }

    /**
     * The type codes match the ones passed to loader.setRequest. A null data is treated as a
     * failed request in every case and shows an error alert.
     */
    public void dataReceived(String data, int type) {
        System.out.println("dataReceived called");
        switch (type) {
            case 1:
                if (data == null) {
                    MyWebcam.showAlert(ERROR_TITLE, A_ERR_3, AlertType.ERROR, Alert.FOREVER, getMainMenu());
                } else {
                    // A PIN login reply is split on "||"; its first field must be "SUCCESS", and
                    // the second is kept for getUserListUrl.
                    userData = StringUtil.split(data, "||", 2);
                    if (userData[0].equals("SUCCESS")) {
                        continueLogin();
                    } else {
                        MyWebcam.showAlert(ERROR_TITLE, A_ERR_4, AlertType.ERROR, Alert.FOREVER, getMainMenu());
                    }
                }
                break;
            case 2:
                if (data == null) {
                    MyWebcam.showAlert(ERROR_TITLE, A_ERR_1, AlertType.ERROR, Alert.FOREVER, getMainMenu());
                } else {
                    // Camera-list replies reset paging to page 1 before the first page is shown.
                    parseWebcamList(data);
                    display.setCurrent(getPageList());
                }
                break;
            case 3:
                if (data == null) {
                    MyWebcam.showAlert(ERROR_TITLE, A_ERR_2, AlertType.ERROR, Alert.FOREVER, pageListScreen);
                } else if (data.equals(OK)) {
                    display.setCurrent(new WebcamView(webcamInfo, null, pageListScreen, display.getColor(Display.COLOR_FOREGROUND), display.getColor(Display.COLOR_BACKGROUND)));
                } else {
                    display.setCurrent(new WebcamView(webcamInfo, data, pageListScreen, display.getColor(Display.COLOR_FOREGROUND), display.getColor(Display.COLOR_BACKGROUND)));
                }
                break;
            case 4:
                if (data == null) {
                    MyWebcam.showAlert(ERROR_TITLE, A_ERR_3, AlertType.ERROR, Alert.FOREVER, getMainMenu());
                } else {
                    System.out.println(data);
                    // Only the exact reply "passed" accepts a camera password; anything else shows
                    // the error and returns to the camera list.
                    if (data.equals("passed")) {
                        continueEyeLogin();
                    } else {
                        MyWebcam.showAlert(ERROR_TITLE, A_ERR_4, AlertType.ERROR, Alert.FOREVER, pageListScreen);
                    }
                }
                break;
            case 5:
                if (data == null) {
                    MyWebcam.showAlert(ERROR_TITLE, A_ERR_5, AlertType.ERROR, Alert.FOREVER, getMainMenu());
                } else {
                    // A reply of "new" shows a two-second notice and asks the platform to open the
                    // update page. If the platform cannot handle the request, the exception is
                    // only logged.
                    if (data.equals("new")) {
                        showAlert(UPDATE_TITLE, A_ERR_7, AlertType.INFO, 2000, getMainMenu());
                        try {
                            platformRequest(phpUrl + "/update_mywebcam.php");
                        } catch (ConnectionNotFoundException ex) {
                            System.out.println(ex.getMessage());
                        }
                    } else {
                        showAlert(UPDATE_TITLE, A_ERR_6, AlertType.INFO, Alert.FOREVER, getMainMenu());
                    }
                }
                break;
        }
    }

    /**
     * Shows the menu before starting the loader, then drops the splash reference and suggests a
     * collection so its resources can be freed.
     */
    public final void showMainMenu() {
        display.setCurrent(getMainMenu());
        loader = new Loader(this, getLoadingScreen());
        loader.start();
        splashScreen = null;
        System.gc();
    }

    /**
     * Sends the camera login as request type 4; previousDisplayable becomes the camera list so
     * Cancel returns there.
     */
    private void login() {
        if (loader == null) {
            loader = new Loader(this, getLoadingScreen());
            loader.start();
        }
        previousDisplayable = pageListScreen;
        display.setCurrent(getLoadingScreen());
        loader.setRequest(getLoginUrl(), 4);
        loader.startRequest();
    }

    private Form getAboutForm() {
        if (aboutForm == null) {
            // Built once and then reused; the text combines the MIDlet-Version property with the
            // device's microedition.platform property.
            aboutForm = new Form("My Webcam");
            aboutForm.addCommand(BACK_COMMAND);
            aboutForm.setCommandListener(this);
            StringBuffer buffer = new StringBuffer();
            buffer.append(" Version");
            buffer.append(version);
            buffer.append(". ");
            buffer.append(System.getProperty("microedition.platform"));
            StringItem si = new StringItem("My Webcam", buffer.toString());
            aboutForm.append(si);
            si = new StringItem("Copyright ", LANVIREL);
            aboutForm.append(si);
        }
        return aboutForm;
    }

    /**
     * Builds a new List on every call, choosing an icon for each row from field 2 (PTZ when "1")
     * and field 4 (locked when "1" or "True"). It overwrites webcamInfo while scanning rows and
     * sets it to null afterwards.
     */
    private List getPageList() {
        Image[] imgs = null;
        String[] name = null;
        int number = 0;
        int i = 0;
        // With a single page, every camera is shown, sized from names.length.
        if (pageCount == 1) {
            name = names;
            imgs = new Image[names.length];
            for (i = 0; i < names.length; i++) {
                webcamInfo = StringUtil.split(infos[i], ";", 1);
                if (webcamInfo[4].equals("1") || webcamInfo[4].equals("True")) {
                    if (webcamInfo[2].equals("1")) {
                        imgs[i] = ptzLockedImage;
                    } else {
                        imgs[i] = webLockedImage;
                    }
                } else {
                    if (webcamInfo[2].equals("1")) {
                        imgs[i] = ptzImage;
                    } else {
                        imgs[i] = webImage;
                    }
                }
            }
            webcamInfo = null;
        } else {
            // For other page counts the slice starts at (currentPage - 1) * 20. For 45 cameras,
            // page 3 starts at 40, and since 3 * 20 = 60 exceeds 45 it holds 45 - 40 = 5 rows. For
            // 0 cameras, page 1 gets an empty list.
            i = (currentPage - 1) * 20;
            if (currentPage * 20 > webcamCount) {
                name = new String[webcamCount - i];
                imgs = new Image[webcamCount - i];
                number = webcamCount - i;
            } else {
                name = new String[20];
                imgs = new Image[20];
                number = 20;
            }
            for (int j = 0; j < number; j++) {
                name[j] = names[i];
                webcamInfo = StringUtil.split(infos[i], ";", 1);
                if (webcamInfo[4].equals("1") || webcamInfo[4].equals("True")) {
                    if (webcamInfo[2].equals("1")) {
                        imgs[j] = ptzLockedImage;
                    } else {
                        imgs[j] = webLockedImage;
                    }
                } else {
                    if (webcamInfo[2].equals("1")) {
                        imgs[j] = ptzImage;
                    } else {
                        imgs[j] = webImage;
                    }
                }
                i++;
            }
            webcamInfo = null;
        }
        String title = Texts.get("Page_") + currentPage + Texts.get("_of_") + pageCount;
        pageList = new List(title, Choice.IMPLICIT, name, imgs);
        pageList.addCommand(BACK_COMMAND);
        // Paging commands are added only when there is more than one page.
        if (pageCount > 1) {
            pageList.addCommand(NEXT_PAGE_COMMAND);
            pageList.addCommand(PREV_PAGE_COMMAND);
        }
        pageList.setCommandListener(this);
        pageList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        // Recorded as the screen that alerts, the login form's Back and camera views return to.
        pageListScreen = pageList;
        return pageList;
    }

    /**
     * The stored imageFormat selects the initial entry only when the group is first created.
     */
    private ChoiceGroup getFormatChoice() {
        if (formatChoice == null) {
            String[] s = StringUtil.split(SETT_FORMAT_MENU, ";", 1);
            formatChoice = new ChoiceGroup(SETT_FORMAT, ChoiceGroup.EXCLUSIVE, s, null);
            s = null;
            formatChoice.setSelectedIndex(imageFormat, true);
        }
        return formatChoice;
    }

    /**
     * One form is reused for all help topics; its contents are cleared and replaced with the
     * chosen text on each call.
     */
    private Form getHelpForm(String h) {
        if (helpForm == null) {
            helpForm = new Form("My Webcam");
            helpForm.addCommand(BACK_COMMAND);
            helpForm.setCommandListener(this);
        }
        helpForm.deleteAll();
        helpForm.append(h);
        return helpForm;
    }

    private List getHelpMenu() {
        if (helpMenu == null) {
            String[] h = StringUtil.split(HELP_MENU, ";", 1);
            helpMenu = new List("My Webcam", Choice.IMPLICIT, h, null);
            helpMenu.addCommand(BACK_COMMAND);
            helpMenu.setCommandListener(this);
            helpMenu.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        }
        return helpMenu;
    }

    private Form getLoginForm() {
        if (loginForm == null) {
            loginForm = new Form("My Webcam");
            loginForm.addCommand(BACK_COMMAND);
            loginForm.addCommand(LOGIN_COMMAND);
            loginForm.setCommandListener(this);
            loginForm.append(getLoginPasswordField());
        }
        return loginForm;
    }

    /**
     * Prefilled with savedPassword only if remembering was on when the field was first built;
     * input is limited to 10 characters and masked.
     */
    private TextField getPinField() {
        if (pinField == null) {
            if (savePassword == 1) {
                pinField = new TextField(PASS, savedPassword, 10, TextField.PASSWORD);
            } else {
                pinField = new TextField(PASS, null, 10, TextField.PASSWORD);
            }
        }
        return pinField;
    }

    private List getMainMenu() {
        if (mainMenu == null) {
            String[] m = StringUtil.split(MAIN_MENU, ";", 1);
            mainMenu = new List("My Webcam", Choice.IMPLICIT, m, null);
            mainMenu.addCommand(EXIT_COMMAND);
            mainMenu.setCommandListener(this);
            mainMenu.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        }
        return mainMenu;
    }

    private Form getPinForm() {
        if (pinForm == null) {
            pinForm = new Form("My Webcam");
            pinForm.addCommand(BACK_COMMAND);
            pinForm.addCommand(LOGIN_COMMAND);
            pinForm.setCommandListener(this);
            pinForm.append(getPinField());
        }
        return pinForm;
    }

    private ChoiceGroup getPasswordChoice() {
        if (passwordChoice == null) {
            String[] s = StringUtil.split(SETT_PASS_MENU, ";", 1);
            passwordChoice = new ChoiceGroup(SETT_PASS, ChoiceGroup.EXCLUSIVE, s, null);
            s = null;
            passwordChoice.setSelectedIndex(savePassword, true);
        }
        return passwordChoice;
    }

    private TextField getLoginPasswordField() {
        if (loginPasswordField == null) {
            // Camera passwords allow up to 50 masked characters and start empty.
            loginPasswordField = new TextField(PASS, null, 50, TextField.PASSWORD);
        }
        return loginPasswordField;
    }

    private Form getSettingsForm() {
        if (settingsForm == null) {
            settingsForm = new Form("My Webcam");
            settingsForm.addCommand(SAVE_COMMAND);
            settingsForm.addCommand(BACK_COMMAND);
            settingsForm.setCommandListener(this);
            settingsForm.append(getPasswordChoice());
            settingsForm.append(getFormatChoice());
        }
        return settingsForm;
    }

    private LoadingScreen getLoadingScreen() {
        if (loadingScreen == null) {
            // Colors come from the device's foreground and background theme colors.
            loadingScreen = new LoadingScreen(display.getColor(Display.COLOR_FOREGROUND), display.getColor(Display.COLOR_BACKGROUND));
            loadingScreen.addCommand(CANCEL_COMMAND);
            loadingScreen.setCommandListener(this);
        }
        return loadingScreen;
    }

    private Form getWebcamTextForm() {
        if (webcamTextForm == null) {
            webcamTextForm = new Form("My Webcam");
            webcamTextForm.addCommand(BACK_COMMAND);
            webcamTextForm.setCommandListener(this);
            webcamTextForm.append(WEBCAM_TEXT);
        }
        return webcamTextForm;
    }

    /**
     * Requests the stream URL of the current webcamInfo as type 3, with Cancel returning to the
     * camera list.
     */
    private void loadWebcamStream() {
        if (loader == null) {
            loader = new Loader(this, getLoadingScreen());
            loader.start();
        }
        previousDisplayable = pageListScreen;
        display.setCurrent(getLoadingScreen());
        loader.setRequest(getStreamUrl(), 3);
        loader.startRequest();
    }

    /**
     * display.setCurrent(alert, d) shows d once the alert times out or is dismissed; Alert.FOREVER
     * waits for the user.
     */
    public static void showAlert(String title, String text, AlertType type, int timeout, Displayable d) {
        Alert a = new Alert(title, text, null, type);
        a.setTimeout(timeout);
        display.setCurrent(a, d);
    }

    /**
     * Static bridges give other classes access to this MIDlet's private loading methods and its
     * previous screen.
     */
    public static void loadWebcamStream(MyWebcam midlet) {
        midlet.loadWebcamStream();
    }

    public static Displayable getPreviousDisplayable(MyWebcam midlet) {
        return midlet.previousDisplayable;
    }

    public static void loadPage(MyWebcam midlet, int request, Displayable d) {
        midlet.loadPage(request, d);
    }

    /**
     * Request codes map to URLs: 1 is the user list, 2 the plain list, 3 the PTZ list and 4 the
     * version check. Codes 1 to 3 are reported back as type 2 and parsed as a camera list; 4 is
     * reported as type 5. Any other code leaves url null and nothing is sent.
     */
    private void loadPage(int request, Displayable d) {
        System.out.println("loading called");
        if (loader == null) {
            loader = new Loader(this, getLoadingScreen());
            loader.start();
        }
        int report = 2;
        switch (request) {
            case 1:
                url = getUserListUrl();
                break;
            case 2:
                url = getEyeListUrl();
                break;
            case 3:
                url = getPtzEyeListUrl();
                break;
            case 4:
                url = phpUrl + "/check_mywebcam.php?ver=" + version;
                report = 5;
                break;
            default:
                url = null;
        }
        if (url != null) {
            previousDisplayable = d;
            display.setCurrent(getLoadingScreen());
            loader.setRequest(url, report);
            loader.startRequest();
        }
    }

    /**
     * Settings are three records in the store "mywebcam", with IDs 1, 2 and 3 holding
     * savePassword, savedPassword and imageFormat as text. An empty store or a record-store error
     * falls back to 0, "" and 0.
     */
    private void loadSettings() {
        RecordStore rs = null;
        byte[] b = null;
        String[] data = null;
        int i = 0;
        try {
            rs = RecordStore.openRecordStore("mywebcam", true);
            data = new String[rs.getNumRecords()];
            if (rs.getNumRecords() == 0) {
                savePassword = 0;
                savedPassword = "";
                imageFormat = 0;
            } else {
                for (i = 0; i < data.length; i++) {
                    // Record IDs start at 1, so array slot i holds record i + 1.
                    b = new byte[rs.getRecordSize(i + 1)];
                    rs.getRecord(i + 1, b, 0);
                    data[i] = new String(b);
                }
                savePassword = StringUtil.toInt(data[0]);
                savedPassword = data[1];
				imageFormat = StringUtil.toInt(data[2]);
            }

        } catch (RecordStoreException ex) {
            System.out.println(ex.getMessage());
            savePassword = 0;
            savedPassword = "";
            imageFormat = 0;
        } finally {
            if (rs != null) {
                try {
                    // Failure to close is ignored so the loaded values are kept.
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
                rs = null;
            }
            b = null;
            data = null;
        }
    }

    /**
     * Loaded only once; if the resource cannot be read, thumbImage stays null.
     */
    private void loadThumb() {
        if (thumbImage == null) {
            try {
                thumbImage = Image.createImage("/thumb.png");
            } catch (IOException ex) {
                thumbImage = null;
            }
        }
    }

    /**
     * All four icons share one try block, so a failed load leaves that image and those after it
     * unset.
     */
    private void loadImages() {
        try {
            webImage = Image.createImage("/web.png");
            ptzImage = Image.createImage("/ptz.png");
            webLockedImage = Image.createImage("/weblocked.png");
            ptzLockedImage = Image.createImage("/ptzlocked.png");
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Sends the PIN login as request type 1; Cancel returns to the PIN form passed as d.
     */
    private void loadLogin(Displayable d) {
        if (loader == null) {
            loader = new Loader(this, getLoadingScreen());
            loader.start();
        }
        url = getUserLoginUrl();
        if (url != null) {
            previousDisplayable = d;
            display.setCurrent(getLoadingScreen());
            loader.setRequest(url, 1);
            loader.startRequest();
        }
    }

    private void parseWebcamList(String d) {
        String[] data = null;
        int index = 0;
        if (d != null && !d.equals("")) {
            // First field is the webcam count, then name/info pairs; lists show 20 per page
            data = StringUtil.split(d, "||", 2);
            webcamCount = StringUtil.toInt(data[index++]);
            // The count is clamped to 0..the number of complete pairs present, so a count larger
            // than the data cannot index past the array.
            int available = (data.length - 1) / 2;
            if (webcamCount < 0) {
                webcamCount = 0;
            }
            if (webcamCount > available) {
                webcamCount = available;
            }
            currentPage = 1;
            // Pages are the count divided by 20, plus one for a remainder: 45 cameras gives 2 + 1
            // = 3 pages, and 40 gives exactly 2.
            pageCount = Math.abs(webcamCount / 20);
            if (webcamCount % 20 != 0) {
                pageCount++;
            }
            names = new String[webcamCount];
            infos = new String[webcamCount];
            for (int i = 0; i < webcamCount; i++) {
                names[i] = data[index++];
                infos[i] = data[index++];
            }
            data = null;
        } else {
            // An empty reply clears the lists; getPageList then builds an empty page and selection
            // is ignored because infos is null.
            webcamCount = 0;
            currentPage = 1;
            pageCount = 0;
            names = null;
            infos = null;
        }
    }

    /**
     * The loader is finished before settings are saved and the MIDlet reports itself destroyed.
     */
    public void exitApp() {
        if (loader != null) {
            loader.finish();
            loader = null;
        }
        saveSettings();
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * On first run the three records are added in order so they receive IDs 1, 2 and 3, matching
     * loadSettings. Later runs overwrite those IDs, and record-store errors are ignored so exit
     * still proceeds.
     */
    private void saveSettings() {
        RecordStore rs = null;
        byte[] b = null;
        int index = 1;
        try {
            rs = RecordStore.openRecordStore("mywebcam", true);
            if (rs.getNumRecords() == 0) {
                b = Integer.toString(savePassword).getBytes();
                rs.addRecord(b, 0, b.length);
                b = savedPassword.getBytes();
                rs.addRecord(b, 0, b.length);
				b = Integer.toString(imageFormat).getBytes();
                rs.addRecord(b, 0, b.length);
            } else {
                b = Integer.toString(savePassword).getBytes();
                rs.setRecord(index++, b, 0, b.length);
                b = savedPassword.getBytes();
                rs.setRecord(index++, b, 0, b.length);
                b = Integer.toString(imageFormat).getBytes();
                rs.setRecord(index++, b, 0, b.length);
            }
        } catch (RecordStoreException ex) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
                rs = null;
            }
            b = null;
        }
    }
}
