/*
 * Shows a small dialog with the program's base name, taken from the current architecture's user
 * interface, and a single OK button that disposes it.
 */
package monitor.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import monitor.architecture.generic.ui.UserInterface;

/**
 * The About dialog: names the program and closes on OK.
 */
public class AboutDialog extends JDialog
{
	public AboutDialog(JFrame owner, boolean modal)
	{
		super(owner, modal);
		String name = UIManager.getInstance().getArchitecture().getUserInterface()
				.getString(UserInterface.STR_PROGRAM_BASE_NAME);
		setTitle("About");
		JLabel label = new JLabel(name, JLabel.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(ok);
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Making OK the default button lets Enter close the dialog as well.
		getRootPane().setDefaultButton(ok);
		// The dialog is packed before it is placed, so that it is centred on the owner at its
		// final size.
		pack();
		setLocationRelativeTo(owner);
	}
}
