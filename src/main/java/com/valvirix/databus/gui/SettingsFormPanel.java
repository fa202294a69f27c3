/*
 * Builds a two-column label and field form for one settings section and writes the edited values
 * back. Field names and labels come from element 1 of resources.settings.<key>, current values
 * from properties.settings.<key>, which is created and attached when missing so save always has a
 * node to write into. A field with no type becomes a text field, "password" a password field and
 * "check" a checkbox. save copies every field back, hides the owning SettingsFrame and stores the
 * properties.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvirix.databus.ParamConfig;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsFormPanel extends JPanel implements ActionListener{

	static final Logger log = LogManager.getLogger(SettingsFormPanel.class.getName());
	private ObjectNode formYaml;
	private JsonNode lFormYaml;
	private TreeMap<String, JComponent> formField=new TreeMap<String, JComponent>();
	private SettingsFrame frame;
	
	public SettingsFormPanel(String keyName, SettingsFrame frame) throws Exception {
		this.frame=frame;
		GridLayout layout = new GridLayout(0, 2, 4, 2);
		setLayout(layout);
		JsonNode fy=ParamConfig.properties.path("settings").path(keyName);
		if(fy instanceof MissingNode){
			formYaml=ParamConfig.mapper.createObjectNode();
			((ObjectNode) ParamConfig.properties.path("settings")).set(keyName, formYaml);
		}else{
			formYaml=(ObjectNode)fy;
		}
		lFormYaml=ParamConfig.resources.path("settings").path(keyName).get(1);
		Iterator<String> itn=lFormYaml.fieldNames();
		while(itn.hasNext()){
			String name=itn.next();
			JsonNode item=lFormYaml.path(name);
			JsonNode item_title=item.get("title");
			// Without a "title" the entry itself is the label text, so an entry "host": "Server"
			// shows the label "Server" with a plain text field.
			if(item_title==null)item_title=item;
			JsonNode item_type=item.get("type");
			JLabel l=new JLabel(item_title.asText(), JLabel.TRAILING);
			add(l);
			JComponent componentField=null;
			if(item_type==null){
				componentField=new JTextField(formYaml.path(name).asText());
			}else{
				String item_type_t;
				if((item_type_t=item_type.asText()).equals("password")){
					componentField=new JPasswordField(formYaml.path(name).asText());
				}else if(item_type_t.equals("check")){
					componentField=new JCheckBox("", formYaml.path(name).asBoolean());
				}
			}
			l.setLabelFor(componentField);
			add(componentField);
			// Keyed by field name so save can find each component while walking the same resource
			// names.
			formField.put(name, componentField);
		}
		// Gives each row 23 pixels, so a section with 5 fields is 115 pixels high.
		setPreferredSize(new Dimension(580, 23*lFormYaml.size()));
	}

	public void save() throws Exception{
		Iterator<String> itn=lFormYaml.fieldNames();
		while(itn.hasNext()){
			String name=itn.next();
			JComponent componentField=formField.get(name);
			if(componentField instanceof JCheckBox){
				formYaml.put(name, ((JCheckBox)componentField).isSelected());
			}else{
				// Covers password fields too, since JPasswordField extends JTextField.
				formYaml.put(name, ((JTextField)componentField).getText());
			}
		}
		ParamConfig.saveProperties();
		// The frame is hidden rather than disposed, so it holds on to its tabs.
		frame.setVisible(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getActionCommand().equals("save")){
				save();
			}
		} catch (Exception ex) {
			log.error("error", ex);
		}
	}
	
}
