/*
 * A wizard with one page for choosing a device entry. canFinish and performFinish copy the page's
 * current selection into fSelectedDevice, and the getters read that copy. The device name passed
 * through setInitialDeviceName is forwarded to the page only when addPages runs.
 */
package com.garroria.uv4.wizards;

import com.garroria.uv4.devicedb.UV4DeviceDBEntry;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

////////////////////////////////////////////////////////////////////////////////
//
//  UVSelectDeviceWizard
//
////////////////////////////////////////////////////////////////////////////////

public class UVSelectDeviceWizard extends UV4Wizard implements INewWizard 
{
	private UVSelectDeviceWizardPage fDevicePage;
	private UV4DeviceDBEntry fSelectedDevice = null;
	/**
	 * Read only in addPages, so it must be set before pages are added to preselect a device on the
	 * page.
	 */
	private String fInitialDeviceName = null;
	
	public UVSelectDeviceWizard(String title) 
	{
		setWindowTitle(title);
		setNeedsProgressMonitor(true);
	}
	
	public void setInitialDeviceName(String deviceName)
	{
		fInitialDeviceName = deviceName;
		setDevice(deviceName);
	}
	
	public String getDeviceName()
	{
		if (fSelectedDevice != null) return fSelectedDevice.getName();
		
		return null;
	}

	/**
	 * Formats "name (vendor)" and returns "" when nothing is selected, whereas getDeviceName
	 * returns null in that case.
	 */
	@Override
	public String getDevice()
	{
		String device = "";
		if (fSelectedDevice != null)
		{
			device = fSelectedDevice.getName() + " (" + fSelectedDevice.getVendor() + ")";
		}
		
		return device;
	}
	
	public UV4DeviceDBEntry getDeviceEntry()
	{
		return fSelectedDevice;
	}
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
	}

	public void addPages() 
	{
		fDevicePage = new UVSelectDeviceWizardPage(this);
		fDevicePage.setInitialDeviceName(fInitialDeviceName);
		addPage(fDevicePage);
	}

	@Override
	public boolean canFinish()
	{
		// Refreshed on every call, so the getters follow the page's latest selection each time the
		// wizard asks whether it can finish.
		fSelectedDevice = fDevicePage.getSelectedDevice();
		if (fSelectedDevice == null)
		{
			return false;
		}
		return super.canFinish();
	}
	
	public boolean performFinish() 
	{
		fSelectedDevice = fDevicePage.getSelectedDevice();
		if (fSelectedDevice == null)
		{
			return false;
		}
		return true;
	}
}
