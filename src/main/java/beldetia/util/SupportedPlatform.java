package beldetia.util;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

/**
 * Contains information about what Java/JVM that BeldeTia
 * products are developed on/against.
 *
 */
public class SupportedPlatform {
	private static final Logger logger = Logger.getLogger(SupportedPlatform.class.getName());

	/**
	 * Command-line property for disabling JVM version checking.  Assign to
	 * <code>true</code> to disable checking.
	 */
	public static final String BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY =
			"beldetia.disable.java.checking";

	public static final String JVM_DOWNLOAD_LINK =
			"http://www.oracle.com/technetwork/java/javase/downloads/index.html";

	public static final String JVM_DOWNLOAD_NAME =
		"ORACLE Java SE download page";

	private static final String JVM_DOWNLOAD_TEXT =
			"<html><body>SUN compatible JREs are available at the " +
			"<a href=\"" + JVM_DOWNLOAD_LINK + "\">" +
			JVM_DOWNLOAD_NAME + "</a>.</body></html>";

	private static final String SUPPORTED_JAVA_VERSION_INFO =
			"<html>SUN compatible and MAC OS Java VMs are fully supported.<br>" +
					"Others may also work well, but BeldeTia does not undertake full support<br>" +
					"for its products when running under other VMs.</html>";

	private static final String DO_NOT_PERFORM_AGAIN = "Do not perform this check again.";

	/**
	 * Read once when the class loads, so setting the system property later has no effect on
	 * isJavaCheckingEnabled().
	 */
	private static final boolean BELDETIA_DISABLE_JAVA_CHECKING =
			Boolean.getBoolean(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY);
	private static final String vmname = System.getProperty("java.vm.name");
	private static final String jver = System.getProperty("java.version");

	/**
	 * When beldetia.debug is true, platform details are printed to stderr as soon as the class is
	 * initialised.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("beldetia.debug");
	static {
		if (DEBUG) {
			printPlatformInfo();
		}
	}


	/**
	 * Returns true if the "check Java version" action is enabled.
	 *
	 * @return the "check Java version" action is enabled flag.
	 * @see #isJavaCheckingEnabled(Properties)
	 * @see #showWarningIfNeeded(Container, Properties)
	 * @see #checkJava()
	 */
	public static boolean isJavaCheckingEnabled() {
		return !BELDETIA_DISABLE_JAVA_CHECKING;
	}

	/**
	 * Returns true if the "check Java version" action is enabled.
	 * It disables/enables the check also by storing value in "Don't warn
	 * me again" checkbox of <code>showWarningIfNeeded(Container, Properties)</code>.
	 *
	 * @param settings the properties to check in
	 * @return the "check Java version" action is enabled flag.
	 * @see #isJavaCheckingEnabled()
	 * @see #showWarningIfNeeded(Container, Properties)
	 * @see #checkJava()
	 */
	public static boolean isJavaCheckingEnabled(Properties settings) {
		return !settings.getProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY, "false").
				equalsIgnoreCase("true");
	}

	/**
	 * Checks the version of VM and if not supported then signals an exception.
	 * @throws RuntimeException with message explaining the error.
	 */
	public static void checkJava() throws RuntimeException {
		if (isJavaCheckingEnabled()) {
			String err = getJavaVersionErrorString();
			if (err != null) {
				throw new RuntimeException(err);
			}
		}
	}

	/**
	 * Checks whether the type of the current VM is supported.
	 * @return <code>true</code> if the VM is supported
	 */
	public static boolean isSupportedJava() {
		return getJavaVersionErrorString() == null;
	}

	/**
	 * to print out the system properties
	 */
	private static void printPlatformInfo() {
		String os = System.getProperty("os.name");
		System.err.println("os:"+os);

		String arch = System.getProperty("os.arch");
		System.err.println("arch:"+arch);

		String osver = System.getProperty("os.version");
		System.err.println("os version:"+osver);

		String jver = System.getProperty("java.version");
		System.err.println("java version:"+jver);

		String jvendor = System.getProperty("java.vendor");
		System.err.println("java vendor:"+jvendor);

		System.err.println("java.vm.name:"+System.getProperty("java.vm.name"));
		System.err.println("java.vm.vendor:"+System.getProperty("java.vm.vendor"));

		System.err.println("beldetia.disable.java.checking:"+System.getProperty("beldetia.disable.java.checking"));
		System.err.println("SupportedPlatform.BELDETIA_DISABLE_JAVA_CHECKING:"+BELDETIA_DISABLE_JAVA_CHECKING);

	}

	/**
	 * Returns null for a supported VM. Only the VM name is checked, not the version: any name
	 * containing "OpenJDK" or starting with "Java HotSpot(TM)" passes. This method ignores the
	 * disable flag.
	 */
	public static String getJavaVersionErrorString()  {
		String error = null;
		if (!vmname.contains("OpenJDK") && !vmname.startsWith("Java HotSpot(TM)")) {
			error = "Unsupported Java VM type: " + vmname + ".";
		}
		return error;
	}

	/**
	 * Unlike the no-argument form, this form respects the disable flag stored in the given
	 * settings. A missing key counts as enabled.
	 */
	public static String getJavaVersionErrorString(Properties settings) {
		return isJavaCheckingEnabled(settings) ? getJavaVersionErrorString() : null;
	}

	/**
	 * Checks the version of the current VM and if the application runs under
	 * unsupported VM, shows a message box.
	 *
	 * @param parent the parent container of the dialog box.
	 * @param settings properties object where the "Do not ask again"
	 * state is saved to and loaded from.
	 */
	public static void showWarningIfNeeded(Container parent,
			Properties settings) {
		String err = getJavaVersionErrorString(settings);
		if (err != null) {
			JOptionPane.showMessageDialog(parent,
				new MessageForm(err, SUPPORTED_JAVA_VERSION_INFO, JVM_DOWNLOAD_TEXT, settings),
				"Warning", JOptionPane.WARNING_MESSAGE);
		} else {
			logger.finest("Supported JVM: " + jver);
		}
	}


    /**
     * The dialog body: the error message, optional details and help HTML, and a checkbox whose
     * state is written back as the disable flag.
     */
    private static class MessageForm extends JPanel implements ActionListener {
		private static final long serialVersionUID = -6815143014653288283L;
		private JCheckBox doNotPerformAgain;
		private final Properties settings;
		MessageForm(String message, String details, String help, Properties settings) {
			this.settings = settings;
            initGUI(message, details, help);
        }

		private void initGUI(String message, String details, String help) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
            JLabel label = new JLabel(message);
            labelPanel.add(label);
            labelPanel.add(Box.createHorizontalGlue());
            add(labelPanel);
            add(Box.createVerticalStrut(10));

            if (details != null) {
                JPanel detailsPanel = new JPanel();
                JEditorPane detailsPane = createMessagePane(details);
                detailsPanel.add(Box.createHorizontalStrut(10));
                detailsPanel.add(detailsPane);
                detailsPanel.add(Box.createHorizontalGlue());
                add(detailsPanel);
                add(Box.createVerticalStrut(10));
            }

            if (help != null) {
            	JPanel panel = new JPanel();
            	panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                JEditorPane pane = createMessagePane(help);
                panel.add(pane);
                panel.add(Box.createHorizontalGlue());
                add(panel);
                add(Box.createVerticalStrut(20));
            }

            JPanel checkboxPanel = new JPanel();
            checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.X_AXIS));
            doNotPerformAgain = new JCheckBox(DO_NOT_PERFORM_AGAIN);
            doNotPerformAgain.addActionListener(this);
            checkboxPanel.add(doNotPerformAgain);
            checkboxPanel.add(Box.createHorizontalGlue());
            add(checkboxPanel);
            add(Box.createVerticalStrut(10));
        }

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == doNotPerformAgain) {
				String value = doNotPerformAgain.isSelected() ? "true" : "false";
				// With settings, the choice is saved there for isJavaCheckingEnabled(Properties)
				// to read. Without settings, it goes to a system property, which the cached static
				// flag will not notice in this run.
				if (settings != null) {
					settings.setProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY,
							value);
				} else {
					try {
						System.setProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY,
								String.valueOf(doNotPerformAgain.isSelected()));
					} catch (SecurityException e) {
						logger.throwing("SupportedPlatform", "MessageForm.actionPerformed", e);
						logger.severe("Could not store 'Do not ask again' " +	"status in System property.");
					}
				}
			}

		}
    }

    private static JEditorPane createMessagePane(String text) {
        JEditorPane pane = new JEditorPane("text/html", text);
        setDefaultFont(pane);
        pane.setOpaque(false);
        pane.setEditable(false);
        addHyperlinkListener(pane);
        return pane;
    }

    private static void setDefaultFont(JEditorPane editorPane) {
        // Styles the HTML body like a JLabel so the message panes match the dialog font.
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument)editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
    }

    private static void addHyperlinkListener(JEditorPane editorPane) {
        // Only activated links, meaning clicks, open the system browser; hover events are ignored.
        editorPane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			    try {
			        Desktop.getDesktop().browse(e.getURL().toURI());
			    } catch (IOException | URISyntaxException ex) {
			        ex.printStackTrace();
			    }
			}
		});
    }
}
