/*
 * Answers CDT's capability queries for a target with fixed values. Breakpoints, address
 * breakpoints at startup, disconnect, expression evaluation, source and instruction stepping,
 * memory and register reading and writing, restart, resume, suspend and terminate are reported as
 * supported. Shared libraries, passive variable update, runtime type identification and thread
 * control are reported as unsupported.
 */
package com.garroria.uv4.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.model.ICDITargetConfiguration2;

/**
 * Holds no state of its own; the target passed in goes only to UV4CDIObject.
 */
public class UV4CDITargetConfiguration extends UV4CDIObject implements ICDITargetConfiguration2 {
  public UV4CDITargetConfiguration(UV4CDITarget target) {
  	super(target);
  }
  
  public boolean supportsBreakpoints() {
    return true;
  }

  public boolean supportsDisconnect() {
    return true;
  }

  public boolean supportsExpressionEvaluation() {
    return true;
  }

  public boolean supportsInstructionStepping() {
    return true;
  }

  public boolean supportsMemoryModification() {
    return true;
  }

  public boolean supportsMemoryRetrieval() {
    return true;
  }

  public boolean supportsRegisterModification() {
    return true;
  }

  public boolean supportsRegisters() {
    return true;
  }

  public boolean supportsRestart() {
    return true;
  }

  public boolean supportsResume() {
    return true;
  }

  public boolean supportsSharedLibrary() {
    return false;
  }

  public boolean supportsStepping() {
    return true;
  }

  public boolean supportsSuspend() {
    return true;
  }

  public boolean supportsTerminate() {
    return true;
  }

	@Override
	public boolean supportsAddressBreaksOnStartup() {
		return true;
	}

	@Override
	public boolean supportsPassiveVariableUpdate() {
		return false;
	}

	@Override
	public boolean supportsRuntimeTypeIdentification() {
		return false;
	}

	@Override
	public boolean supportsThreadControl() {
		return false;
	}
}
