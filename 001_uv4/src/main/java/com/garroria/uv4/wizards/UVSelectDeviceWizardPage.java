/*
 * Lets the user pick a device from a device database, shown as a tree of vendors and their
 * devices, with a filter field and a combo that lists the database files. createControl builds the
 * widgets and then calls initialize, which fills the combo from a preference path and from the CDB
 * entries of a tools ini file. Changing the combo runs deviceDBFileNameChanged, which reads the
 * chosen file and makes it the tree input. Typing updates fSearchString, which DeviceDBTreeFilter
 * reads on each refresh; the filter also remembers an exact name match, which refreshTree then
 * selects. Tree selection fills the detail fields, sets page completion through updateStatus and
 * hands a usable device name to the wizard.
 */
package com.garroria.uv4.wizards;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.devicedb.UV4DeviceDB;
import com.garroria.uv4.devicedb.UV4DeviceDBEntry;
import com.garroria.uv4.devicedb.UV4DeviceDBVendor;
import com.garroria.uv4.utils.UV4ToolsIniReader;
import com.garroria.uv4.uvsc.UVSCPlugIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class UVSelectDeviceWizardPage extends WizardPage {

	/**
	 * Database shown in the tree; null when no file is usable or reading failed.
	 */
	private UV4DeviceDB fDB = null;
	private UV4DeviceDBEntry fSelectedEntry = null;
	private String fInitialDeviceName = null;
	private String fDeviceName = null;
	private String fDBFileName = null;
	/**
	 * True once a database was read successfully; until then handleTreeSelectionChanged leaves the
	 * detail fields untouched.
	 */
	private boolean fRead = false;
	private Label fVendorLabel;
	private Label fDeviceLabel;
	private Text  fDescriptionText;
	private Group    fDeviceDBGroup;
	private Combo    fDeviceDBCombo;
	private TreeViewer fTree;
	private Text fSearchText;
	private DeviceDBTreeFilter fTreeFilter;	
	private Label fToolsetLabel;
	protected final static String P_DEVICE = "device";
	protected final static String P_VENDOR = "vendor";
	/**
	 * File paths parallel to the combo items: index 0 is the preference path behind "Generic CPU
	 * Data Base", and later paths match the labels added in initialize, so getDBFileName can look
	 * a path up by combo index.
	 */
	private ArrayList<String> fDBFiles =  new ArrayList<String>();
	/**
	 * Set while refreshTree changes the selection itself, so a refresh inside that call does not
	 * select again.
	 */
	private boolean fSettingSelection = false;
	/**
	 * Parent and entry of the last exact name match found by the filter; refreshTree joins them
	 * into a two-segment tree path.
	 */
	Object fSelectedParent = null;
	Object fSelectedElement = null;
	/**
	 * Current filter text; empty or "*" lets every element through.
	 */
	private String fSearchString = "";
	/**
	 * Receives the chosen device name; stays null with the three-argument constructor, so
	 * selections are then not forwarded.
	 */
	private UV4Wizard fWizard = null;

	public UVSelectDeviceWizardPage(UV4Wizard wizard) {
		super("UVProjDevicePage");
		fWizard = wizard;
		setTitle("Select Device");
		setDescription("Select device for debug target");
	}
	
	public UVSelectDeviceWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName,title,titleImage);		
	}
	
	public UV4DeviceDBEntry getSelectedDevice() {
		return fSelectedEntry;
	}
	
	/**
	 * Before createControl the search field is null, so setDeviceName only sets the status;
	 * initialize applies the stored name once the widgets exist.
	 */
	public void setInitialDeviceName(String deviceName) {
		fInitialDeviceName = deviceName;
		setDeviceName(deviceName);
	}
	
	/**
	 * Switches the combo to the first database file holding the device, then uses the name as
	 * filter text and refreshes so the filter can find and select the exact match. A null name, or
	 * a call before the widgets exist, only resets the status; repeating the current name does
	 * nothing.
	 */
	public void setDeviceName(String device) {
		if ((device == null) || (fSearchText == null)) {
			updateStatus("Select device for debug target");
			return;
		}
		if (device.equals(fDeviceName))
			return;
		fDeviceName = device;
		int i = findDBForDevice(device);
		if (i != -1)
			fDeviceDBCombo.select(i);
		setSearchText(device);
		fSearchText.setText(device);
		refreshTree();
		// The handler reads the selection from the viewer, so a null event is accepted.
		handleTreeSelectionChanged(null);
	}
	
	public String getInitialDeviceName() {
		return fInitialDeviceName;
	}
	
	/**
	 * Returns true only when the stored text is replaced, so the key listener refreshes the tree
	 * only then.
	 */
	private boolean setSearchText(String s) {
		if (fSearchString == s)
			return false;
		fSearchString = s;
		return true;
	}
	
	/**
	 * Roots are the vendors of fDB, a vendor's children are its devices, and entries have no
	 * children.
	 */
	protected class DeviceDBTreeContentProvider implements ITreeContentProvider {
		public Object[] getElements(Object inputElement) {
			if (fDB != null) {
				return fDB.getVendorsAsArray();
			}
			return new UV4DeviceDBVendor[0];
		}

		public void dispose() {
		}

		/**
		 * Installs a comparator that orders siblings by toString, ignoring case, with null first;
		 * for example "stm32" sorts before "STR9" because "m" comes before "r".
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (newInput == null)
				return;
			if (viewer instanceof TreeViewer) {
				final TreeViewer treeViewer = (TreeViewer)viewer;
				Tree tree = treeViewer.getTree();
				if (tree.isDisposed())
					return;
				treeViewer.setComparator(new ViewerComparator(){
					public int compare(Viewer iviewer, Object e1, Object e2) {
						if (e1 == null)
							return -1;
						if (e2 == null)
							return 1;
						String s1 = e1.toString();
						String s2 = e2.toString();
						return s1.compareToIgnoreCase(s2);
					}
				});
			}
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement == null)
				return null;
			if (parentElement instanceof UV4DeviceDBVendor) {
				UV4DeviceDBVendor vendor = (UV4DeviceDBVendor)parentElement;
				return vendor.getDevicesAsArray();
			}
			return null;
		}

		/**
		 * The parent is looked up in fDB by the entry's vendor name, so it is the same vendor
		 * object that getElements returns.
		 */
		public Object getParent(Object element) {
			if ((fDB != null) && (element instanceof UV4DeviceDBEntry)) {
				UV4DeviceDBEntry e = (UV4DeviceDBEntry)element;
				return fDB.getVendor(e.getVendor());
			}
			return null;
		}

		public boolean hasChildren(Object element) {
			if (!(element instanceof UV4DeviceDBVendor))
				return false;
			UV4DeviceDBVendor v = (UV4DeviceDBVendor)element;
			if (v.getCount() > 0)
				return true;
			return false;
		}
	}

	public class DeviceDBTreeLabelProvider extends LabelProvider {

		public DeviceDBTreeLabelProvider() {
		}

		/**
		 * @see ILabelProvider#getText(Object)
		 */
		public String getText(Object element) {
			return super.getText(element);
		}

	}

	public class DeviceDBTreeFilter extends ViewerFilter {
		public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
			return super.filter(viewer, parent, elements);
		}

		/**
		 * Vendors pass when one of their devices matches (and are then expanded) or when the
		 * vendor name matches. Entries pass on an exact name, ignoring case, or when their name or
		 * vendor matches the pattern. For example the filter "lpc" becomes ".*" plus the quoted
		 * "lpc" plus ".*", so "LPC2148" passes after lowercasing.
		 */
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if ((fSearchString == null) || fSearchString.isEmpty() || fSearchString.equals("*"))
				return true;
			TreeViewer tw = (TreeViewer)viewer;
			// The search text is quoted inside the regular expression, so characters such as "." or
			// "(" in a device name are matched as they are.
			String searchString = ".*" + Pattern.quote(fSearchString.toLowerCase()) + ".*";
			if ((element == null) || (!(element instanceof UV4DeviceDBEntry))) {
				if ((element == null) || (!(element instanceof UV4DeviceDBVendor))) {
					return false;
				}
				UV4DeviceDBVendor v = (UV4DeviceDBVendor)element;
				// The vendor receives the whole pattern, not the raw filter text.
				if (v.contains(searchString)) {
					tw.setExpandedState(element, true);
					return true;
				}
				if (v.toString().toLowerCase().matches(searchString))
					return true;
				return false;
			}

			UV4DeviceDBEntry e = (UV4DeviceDBEntry)element;
			// An exact match is remembered with its parent so refreshTree can select and reveal
			// it.
			if ((!fSearchString.isEmpty()) && e.toString().equalsIgnoreCase(fSearchString)) {
				if (fSelectedElement != e) {
					fSelectedParent = parentElement;
					fSelectedElement = e;
				}
				return true;
			}

			if (e.toString().toLowerCase().matches(searchString))
				return true;
			
			if (e.getVendor().toLowerCase().matches(searchString)) {
				return true;
			}
			
			// A remembered entry that no longer passes is forgotten and the tree selection is
			// cleared, so no hidden device stays selected.
			if (fSelectedElement == e) {
				fSelectedParent = null;
				fSelectedElement = null;
				tw.setSelection(new TreeSelection(TreePath.EMPTY));
			}
			
			return false;
		}	
	}
	
	/**
	 * Re-runs the filter, then selects the remembered exact match, unless the filter is empty,
	 * nothing is remembered or a selection is already being set here.
	 */
	private void refreshTree() {
		fTree.refresh();
		if (fSettingSelection || fSearchString.isEmpty() || (fSelectedElement == null))
			return;

		IStructuredSelection sel = (IStructuredSelection)fTree.getSelection();
		if ((sel != null) && (sel.size() == 0) || (sel.getFirstElement() != fSelectedElement)) {
			fSettingSelection = true;
			TreePath tp = new TreePath(new Object[] {fSelectedParent, fSelectedElement});
			TreeSelection ts = new TreeSelection(tp);  
			// Passing true reveals the item, expanding its vendor and scrolling to it.
			fTree.setSelection(ts,true);
			fSettingSelection = false;
		}  
	}
	
	/**
	 * Builds a two-column grid: label and value rows, a separator, the tree beside the
	 * description, the filter row, and the database group spanning both columns.
	 */
	public void createControl(Composite parent) {
		Font font = parent.getFont();

		Composite mainComposite = new Composite(parent,SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		mainComposite.setLayout(layout);
		
		GridData gridDataH = new GridData();
		gridDataH.grabExcessHorizontalSpace = true;
		gridDataH.horizontalAlignment = GridData.FILL;
		
		Label label;
		label = new Label(mainComposite,SWT.NONE);
		label.setText("Vendor:");
		fVendorLabel = new Label(mainComposite,SWT.NONE);
		fVendorLabel.setLayoutData(gridDataH);
		
		label = new Label(mainComposite,SWT.NONE);
		label.setText("Device:");
		fDeviceLabel = new Label(mainComposite,SWT.NONE);
		fDeviceLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		label = new Label(mainComposite,SWT.NONE);
		label.setText("Toolset:");
		fToolsetLabel = new Label(mainComposite,SWT.NONE);
		fToolsetLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		label = new Label(mainComposite,SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gridDataSep = new GridData(GridData.FILL_HORIZONTAL);
		gridDataSep.horizontalSpan = 2;
		label.setLayoutData(gridDataSep);

		label = new Label(mainComposite,SWT.NONE);
		label.setText("Devices:");
		label = new Label(mainComposite,SWT.NONE);
		label.setText("Description:");
		
		GridData gridDataT  = new GridData(GridData.FILL_BOTH);
		gridDataT.minimumHeight = 200;
		gridDataT.heightHint = 200;
		Tree tree = new Tree(mainComposite,SWT.BORDER);
		tree.setHeaderVisible(false);
		tree.setLinesVisible(false);
		tree.setFont(font);
		tree.setLayoutData(gridDataT);
		
		fTree = new TreeViewer(tree);
		fTree.setContentProvider(new DeviceDBTreeContentProvider());
		fTree.setLabelProvider(new DeviceDBTreeLabelProvider());
		fTree.setColumnProperties(new String[] {P_DEVICE,P_VENDOR});
		fTree.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				handleTreeSelectionChanged(event);
			}			
		});

		GridData gridDataD  = new GridData(GridData.FILL_BOTH);
		gridDataD.heightHint = 200;
		gridDataD.widthHint = 150;
		fDescriptionText = new Text(mainComposite,SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		fDescriptionText.setLayoutData(gridDataD);		
		fDescriptionText.setEditable(false);
		
		label = new Label(mainComposite,SWT.NONE);
		label.setText("Filter by device name substring:");
		fSearchText = new Text(mainComposite,SWT.SEARCH | SWT.BORDER);
		fSearchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Reacts on key release, so the field already holds the new text.
		fSearchText.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent ke) {
				String t = fSearchText.getText();
				// The tree is collapsed when the text is empty and expanded otherwise.
				if ((t == null) || t.isEmpty()) {
					fTree.collapseAll();
				} else {
					fTree.expandAll();
				}
				// The tree is refreshed only when the text changed, so keys such as arrows do not
				// re-run the filter.
				if (setSearchText(fSearchText.getText()))
					refreshTree();
			}			
		});
		
		fTreeFilter = new DeviceDBTreeFilter(); 
		fTree.addFilter(fTreeFilter);
		
		fDeviceDBGroup = new Group(mainComposite,SWT.NONE);
		fDeviceDBGroup.setFont(font);
		fDeviceDBGroup.setText("Device database file");
		GridData gdDeviceDBGroup = new GridData(GridData.FILL_HORIZONTAL);
		gdDeviceDBGroup.horizontalSpan = 2;
		fDeviceDBGroup.setLayoutData(gdDeviceDBGroup);
		GridLayout deviceDBGroupLayout = new GridLayout();
		deviceDBGroupLayout.numColumns = 1;
		fDeviceDBGroup.setLayout(deviceDBGroupLayout);
		fDeviceDBCombo = new Combo(fDeviceDBGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE | SWT.BORDER);
		fDeviceDBCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fDeviceDBCombo.setFont(font);
		// The modify listener also fires for the select(0) call in initialize, which loads the
		// first database.
		fDeviceDBCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				deviceDBFileNameChanged();
			}			
		});
		
		setControl(mainComposite);	
		
		// Runs last because it fills the combo and reads the filter field, so both must exist.
		initialize();
	}

	/**
	 * Item 0 always uses the preference path, even if that file is missing; those are reported
	 * later by deviceDBFileNameChanged. Extra files come from the CDB values of the tools ini
	 * file.
	 */
	private void initialize() {
		IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
		String dbFileName =store.getString("com.garroria.uv4.UV4DBPath");
		fDBFiles.clear();
		fDBFiles.add(dbFileName);
		fDeviceDBCombo.add("Generic CPU Data Base");
		
		UV4ToolsIniReader toolsIniReader = new UV4ToolsIniReader();
		if (toolsIniReader.readWithBackSlashConversion()) {
			// CDB values are relative to the tools path and take the form file or file("label");
			// for example devices.cdb("My Devices") gives the file devices.cdb and the label My
			// Devices after the bracket and quotes become spaces and are trimmed.
			String keilPath = UVSCPlugIn.getKeilPath() + "\\";
			List<String> l = toolsIniReader.getValues("CDB");
			for(int i=0;i<l.size();i++) {
				String s = l.get(i);
				// A null value ends the scan, and later values are ignored.
				if (s == null)
					break;
				int pos = s.indexOf("(");
				String fileName;
				String label;
				if (pos < 0) {
					fileName = s;
					label = s;
				}
				else {
					fileName = s.substring(0, pos);
					label = s.substring(pos + 1);
					label = label.replace(')',' ').replace('"',' ').trim();
				}
				fileName = keilPath + fileName;
				File file = new File(fileName);
				// Files that do not exist are skipped before adding anything, which keeps fDBFiles
				// and the combo items at the same indexes.
				if (!file.exists())
					continue;
				fDBFiles.add(fileName);
				fDeviceDBCombo.add(label);
			}
		}	

		// Selecting the first item loads that database before setDeviceName searches for the
		// initial device.
		fDeviceDBCombo.select(0);
		setDeviceName(fInitialDeviceName);
	}
	
	private void handleTreeSelectionChanged(SelectionChangedEvent event) {
		// Cleared first, so a vendor, an empty or a multiple selection leaves the page incomplete.
		fSelectedEntry = null;

		if (!fRead)
			return;
		
		String description = "";
		String vendor = "";
		String device = "";
		String toolset = "";
		IStructuredSelection sel = (IStructuredSelection)fTree.getSelection();
		if (sel.size() == 1) {
			Object o = sel.getFirstElement();
			if (o instanceof UV4DeviceDBEntry) {
				fSelectedEntry = (UV4DeviceDBEntry)o;
				device = fSelectedEntry.getName();
				vendor = fSelectedEntry.getVendor();
				description = fSelectedEntry.getDescription();
				toolset = fSelectedEntry.getFamilyAsString();
			}
			else if (o instanceof UV4DeviceDBVendor) {
				UV4DeviceDBVendor v = (UV4DeviceDBVendor)o;
				vendor = v.getName();
			}
		}
		
		fVendorLabel.setText(vendor);
		fDeviceLabel.setText(device);
		fDescriptionText.setText(description);
		fToolsetLabel.setText(toolset);
		// Only an entry with options completes the page and is passed to the wizard; an entry
		// without options is reported as a link.
		if (fSelectedEntry == null) {
			updateStatus("Select device for debug target");
		} else if (!fSelectedEntry.hasOptions()) {
			updateStatus("Selected device is a link");	
		}
		else {
			updateStatus(null);
			fDeviceName = device;
			if (fWizard != null)
				fWizard.setDevice(device);		
		}
	}
	
	/**
	 * Each failure clears fDB and the tree input and shows a message. Selecting the file already
	 * loaded returns early without reading it again.
	 */
	private void deviceDBFileNameChanged() {
		fDBFileName = getDBFileName();
		if ((fDBFileName == null) || fDBFileName.isEmpty()) {
			updateStatus("Data base file name is empty");
			fDB = null;
			fTree.setInput(null);
			return;
		}
		File f = new File(fDBFileName);
		if (!f.exists()) {
			updateStatus("Data base file does not exist");
			fDB = null;
			fTree.setInput(null);
			return;
		}
		if ((fDB != null) && fDBFileName.equals(fDB.getFileName())) 
			return;

		fDB = new UV4DeviceDB(fDBFileName);
		fRead = fDB.read();
		if (!fRead) {
			String error = "Error reading device database: ";
			error  += fDB.getError();
			error += "\nPlease check \u00b5Vision preferences";
			updateStatus(error);
			fDB = null;
			fTree.setInput(null);
			return;
		}
		fTree.setInput(fDB);
		refreshTree();
	}
	
	/**
	 * A null message clears the error; the page is complete only with no message and a selected
	 * entry, so callers set fSelectedEntry first.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null && fSelectedEntry != null);
	}
	
	/**
	 * Relies on the combo index matching the fDBFiles index.
	 */
	private String getDBFileName() {
		int index = fDeviceDBCombo.getSelectionIndex();
		return fDBFiles.get(index);
	}
	
	/**
	 * Reads each file in list order, and the first one containing the device wins. If it differs
	 * from the loaded file, it becomes fDB and the tree input directly, and -1 means no file holds
	 * the device.
	 */
	private int findDBForDevice(String device) {
		for(int i=0;i<fDBFiles.size();i++) {
			String dbFileName = fDBFiles.get(i);
			UV4DeviceDB db = new UV4DeviceDB(dbFileName);
			if (!db.read())
				continue;
			UV4DeviceDBEntry e = db.getEntry(device);
			if (e != null) {
				if (!fDBFileName.equals(dbFileName)) {
					fDB = db;
					fDBFileName = dbFileName;
					fRead = true;
					fTree.setInput(fDB);
				}
				return i;
			}
		}
		return -1;
	}
}
