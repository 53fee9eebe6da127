/*
 * Binds Java to the native UV4 control libraries through JNI, following SWIG's naming and argument
 * conventions. A static initializer loads UVSC.dll and UVSCWrapper.dll from the UV4 install path,
 * falls back to loading UVSCWrapper by name, and then registers the module with native code. Every
 * other member is either a native entry point or a static SwigDirector_ method that native code
 * calls back into. Instance-style natives receive a native object address as a long together with
 * the matching Java proxy. No Java state is kept here; all state lives in the native objects
 * behind the passed addresses.
 */
package com.garroria.uv4.uvsc.wrapper;

import com.garroria.uv4.uvsc.UVSCPlugIn;

import java.math.BigInteger;

/**
 * Every member is static, so the first use of any of them runs the static block below. That
 * guarantees the libraries have been loaded before any native method is reached.
 */
public class UVSCWrapperDLLJNI {


    static {
        // Only UnsatisfiedLinkError is caught. Any other throwable from this block, including one
        // thrown by getDefaultUV4Path, escapes the initializer and leaves the class unusable:
        // ExceptionInInitializerError is thrown first, then NoClassDefFoundError on later
        // accesses.
        try {
			
			String uv4path    = UVSCPlugIn.getDefaultUV4Path();

			// Paths are joined with a backslash, so an install path of C:\Tools\UV4 becomes
			// C:\Tools\UV4\UVSC.dll and C:\Tools\UV4\UVSCWrapper.dll. System.load needs such
			// absolute paths.
			String uvscPath   = uv4path + "\\UVSC.dll";	
			String wrapperDllPath = uv4path + "\\UVSCWrapper.dll";			
			// UVSC.dll is loaded before the wrapper, so it is already in the process when
			// UVSCWrapper.dll loads. If either load fails, the catch below takes over, even when
			// UVSC.dll itself loaded.
			System.load(uvscPath);			
			System.load(wrapperDllPath);
			
        } catch (UnsatisfiedLinkError e) {
			// The fallback tries only UVSCWrapper, resolved by name through java.library.path
			// (UVSCWrapper.dll on Windows). UVSC.dll is not attempted again here.
			try {
				//Fall back if automatically not found			
				System.loadLibrary("UVSCWrapper");
			} catch (UnsatisfiedLinkError e2) {
				// The failure is printed rather than rethrown, so initialization carries on to the
				// module registration below.
				System.err.println("UVSCWrapper.dll failed to load. \n" + e2);
			}
		}
		
		// Registers the module with the native side and must come after the loads, because it is
		// itself a native method. If no library loaded, this call throws UnsatisfiedLinkError.
		// That fails class initialization despite the catch above.
		swig_module_init();
    }

  /**
   * new_ methods return the address of a fresh native object as a long, and delete_ methods free
   * the object at that address. After delete, that address must not be passed to any other method
   * here.
   */
  public final static native long new_UVSCLogCallback();
  public final static native void delete_UVSCLogCallback(long jarg1);
  /**
   * In instance methods, jarg1 is the native object's address and jarg1_ is its Java proxy. The
   * proxy is passed so it stays reachable, and cannot be finalized, while the native call runs.
   */
  public final static native boolean UVSCLogCallback_IsLoggingEnabled(long jarg1, UVSCLogCallback jarg1_);
  public final static native void UVSCLogCallback_SetLoggingEnabled(long jarg1, UVSCLogCallback jarg1_, boolean jarg2);
  public final static native void UVSCLogCallback_Log(long jarg1, UVSCLogCallback jarg1_, String jarg2);
  /**
   * SwigExplicit variants run the native base implementation directly. The plain variants dispatch
   * virtually and, for a director-connected object, can land back in a Java override. An override
   * that wants the base behaviour needs the explicit form to avoid calling itself again.
   */
  public final static native void UVSCLogCallback_LogSwigExplicitUVSCLogCallback(long jarg1, UVSCLogCallback jarg1_, String jarg2);
  public final static native void UVSCLogCallback_LogLine(long jarg1, UVSCLogCallback jarg1_, String jarg2);
  public final static native void UVSCLogCallback_LogLineSwigExplicitUVSCLogCallback(long jarg1, UVSCLogCallback jarg1_, String jarg2);
  /**
   * Takes no object and returns an address as a long, unlike the instance methods around it.
   */
  public final static native long UVSCLogCallback_Get();
  /**
   * Ties a Java subclass instance to the native director object at cptr, so native virtual calls
   * reach it through the SwigDirector_ methods below. mem_own says whether Java frees the native
   * object. weak_global says whether the native side holds the Java object by a weak global
   * reference, which lets it be collected.
   */
  public final static native void UVSCLogCallback_director_connect(UVSCLogCallback obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Switches which side owns the native object, and with it how the director references the Java
   * object; the boolean picks the direction.
   */
  public final static native void UVSCLogCallback_change_ownership(UVSCLogCallback obj, long cptr, boolean take_or_release);
  public final static native long new_UVSCCallback();
  public final static native void delete_UVSCCallback(long jarg1);
  public final static native void UVSCCallback_MsgBox(long jarg1, UVSCCallback jarg1_, String jarg2, String jarg3, long jarg4);
  public final static native void UVSCCallback_MsgBoxSwigExplicitUVSCCallback(long jarg1, UVSCCallback jarg1_, String jarg2, String jarg3, long jarg4);
  public final static native void UVSCCallback_Event(long jarg1, UVSCCallback jarg1_, String jarg2);
  public final static native void UVSCCallback_EventSwigExplicitUVSCCallback(long jarg1, UVSCCallback jarg1_, String jarg2);
  public final static native void UVSCCallback_Log(long jarg1, UVSCCallback jarg1_, String jarg2);
  public final static native void UVSCCallback_LogSwigExplicitUVSCCallback(long jarg1, UVSCCallback jarg1_, String jarg2);
  public final static native void UVSCCallback_Output(long jarg1, UVSCCallback jarg1_, String jarg2);
  public final static native void UVSCCallback_OutputSwigExplicitUVSCCallback(long jarg1, UVSCCallback jarg1_, String jarg2);
  public final static native void UVSCCallback_OutputSerial(long jarg1, UVSCCallback jarg1_, int jarg2, String jarg3);
  public final static native void UVSCCallback_OutputSerialSwigExplicitUVSCCallback(long jarg1, UVSCCallback jarg1_, int jarg2, String jarg3);
  public final static native void UVSCCallback_ClearSerialOutput(long jarg1, UVSCCallback jarg1_, int jarg2);
  public final static native void UVSCCallback_ClearSerialOutputSwigExplicitUVSCCallback(long jarg1, UVSCCallback jarg1_, int jarg2);
  public final static native void UVSCCallback_director_connect(UVSCCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void UVSCCallback_change_ownership(UVSCCallback obj, long cptr, boolean take_or_release);
  /**
   * From here on, the instance methods act on a UVSCWrapper native object. Their int, boolean and
   * String results come straight back from native code, which defines what each value means.
   */
  public final static native long new_UVSCWrapper();
  public final static native void delete_UVSCWrapper(long jarg1);
  public final static native int UVSCWrapper_getVersion(long jarg1, UVSCWrapper jarg1_);
  /**
   * The callback is passed as an address and proxy pair, the same form used for the wrapper
   * itself. DelCallback below takes no callback argument.
   */
  public final static native void UVSCWrapper_SetCallback(long jarg1, UVSCWrapper jarg1_, long jarg2, UVSCCallback jarg2_);
  public final static native void UVSCWrapper_DelCallback(long jarg1, UVSCWrapper jarg1_);
  public final static native void UVSCWrapper_SetUVPath(long jarg1, UVSCWrapper jarg1_, String jarg2);
  public final static native void UVSCWrapper_SetPortNumber(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native boolean UVSCWrapper_IsDebugging(long jarg1, UVSCWrapper jarg1_);
  public final static native boolean UVSCWrapper_IsRunning(long jarg1, UVSCWrapper jarg1_);
  public final static native String UVSCWrapper_GetLastUV4Error(long jarg1, UVSCWrapper jarg1_);
  public final static native String UVSCWrapper_GetApplication(long jarg1, UVSCWrapper jarg1_);
  public final static native String UVSCWrapper_GetTargetName(long jarg1, UVSCWrapper jarg1_);
  /**
   * Addresses and other wide values cross as BigInteger, the type SWIG maps unsigned long long to,
   * so values above Long.MAX_VALUE keep their magnitude. For example, an all-ones 64-bit value
   * arrives as 18446744073709551615 rather than -1.
   */
  public final static native BigInteger UVSCWrapper_GetPC(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_EnumTasks(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_GetTaskCount(long jarg1, UVSCWrapper jarg1_);
  /**
   * Task, stack, variable and menu queries take indexes and IDs as plain ints. Nothing on the Java
   * side checks their range before they reach native code.
   */
  public final static native int UVSCWrapper_GetTaskID(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native String UVSCWrapper_GetTaskName(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_GetTaskState(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_EnumStackFrames(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_GetStackCount(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_GetStackFrameCount(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native String UVSCWrapper_GetStackFrameString(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native String UVSCWrapper_AddressToFileLine(long jarg1, UVSCWrapper jarg1_, BigInteger jarg2);
  public final static native BigInteger UVSCWrapper_FileLineToAddress(long jarg1, UVSCWrapper jarg1_, String jarg2, int jarg3);
  public final static native boolean UVSCWrapper_HasAddressForFileLine(long jarg1, UVSCWrapper jarg1_, String jarg2, int jarg3);
  public final static native BigInteger UVSCWrapper_CalcExpression(long jarg1, UVSCWrapper jarg1_, String jarg2);
  public final static native String UVSCWrapper_EvalExpressionToString(long jarg1, UVSCWrapper jarg1_, String jarg2, BigInteger jarg3);
  public final static native int UVSCWrapper_EvaluateWatchExpression(long jarg1, UVSCWrapper jarg1_, String jarg2, BigInteger jarg3);
  public final static native int UVSCWrapper_RemoveWatchExpression(long jarg1, UVSCWrapper jarg1_, String jarg2);
  public final static native int UVSCWrapper_EnumVariables(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native int UVSCWrapper_GetVariableID(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4, int jarg5);
  public final static native int UVSCWrapper_GetVariableCount(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native String UVSCWrapper_GetVariableName(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native String UVSCWrapper_GetQualifiedVariableName(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native String UVSCWrapper_GetVariableType(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native String UVSCWrapper_GetVariableValue(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsVariableValueEditable(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_SetVariableValue(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4, String jarg5);
  public final static native int UVSCWrapper_GetVariableTypeSize(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native int UVSCWrapper_GetVariableFlags(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsPointer(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsFunction(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsStruct(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsUnion(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsClass(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsArray(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsEnum(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsAuto(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsParam(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean UVSCWrapper_IsStatic(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3, int jarg4);
  /**
   * Each breakpoint creator returns a long, and DeleteBreakpoint and EnableBreakpoint take a long
   * in the same position, so the returned value can be handed back to them.
   */
  public final static native long UVSCWrapper_CreateExecBreakpoint(long jarg1, UVSCWrapper jarg1_, String jarg2, int jarg3, boolean jarg4);
  public final static native long UVSCWrapper_CreateLineBreakpoint(long jarg1, UVSCWrapper jarg1_, String jarg2, int jarg3, int jarg4, boolean jarg5);
  public final static native long UVSCWrapper_CreateWatchpoint(long jarg1, UVSCWrapper jarg1_, String jarg2, int jarg3, int jarg4, int jarg5, boolean jarg6);
  public final static native int UVSCWrapper_DeleteBreakpoint(long jarg1, UVSCWrapper jarg1_, long jarg2);
  public final static native int UVSCWrapper_EnableBreakpoint(long jarg1, UVSCWrapper jarg1_, long jarg2, boolean jarg3);
  public final static native int UVSCWrapper_EnumerateBreakpoints(long jarg1, UVSCWrapper jarg1_);
  public final static native String UVSCWrapper_GetEnumeratedBreakpoint(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native void UVSCWrapper_ClearBreakpointEnumeration(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_EnumRegisters(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_ReadRegisterValues(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_SetRegisterValue(long jarg1, UVSCWrapper jarg1_, int jarg2, String jarg3);
  public final static native int UVSCWrapper_GetRegisterGroupCount(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_GetRegisterCount(long jarg1, UVSCWrapper jarg1_);
  public final static native String UVSCWrapper_GetRegisterGroupName(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native String UVSCWrapper_GetRegisterName(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native String UVSCWrapper_GetRegisterValueString(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_GetRegisterGroupIndex(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native long UVSCWrapper_GetRegisterType(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native boolean UVSCWrapper_IsRegister(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native boolean UVSCWrapper_IsRegisterEditable(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native boolean UVSCWrapper_IsRegisterPC(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native boolean UVSCWrapper_RegisterHasChildren(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native boolean UVSCWrapper_RegisterHasParent(long jarg1, UVSCWrapper jarg1_, int jarg2);
  /**
   * The byte array is the buffer to read into or write from, and the trailing int is passed with
   * it. Nothing on the Java side checks that this int lies within jarg3.length.
   */
  public final static native int UVSCWrapper_ReadMemory(long jarg1, UVSCWrapper jarg1_, BigInteger jarg2, byte[] jarg3, int jarg4);
  public final static native int UVSCWrapper_WriteMemory(long jarg1, UVSCWrapper jarg1_, BigInteger jarg2, byte[] jarg3, int jarg4);
  public final static native int UVSCWrapper_WriteToSerial(long jarg1, UVSCWrapper jarg1_, int jarg2, byte[] jarg3, int jarg4);
  public final static native int UVSCWrapper_ReadDisassembly(long jarg1, UVSCWrapper jarg1_, BigInteger jarg2, byte[] jarg3, int jarg4, int jarg5);
  public final static native int UVSCWrapper_Show(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_Hide(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_ExecMenu(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native int UVSCWrapper_ShowDebugWindow(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_ShowSystemViewer(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_ShowPeripheralDialog(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_EnumMenus(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_GetMenuID(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native String UVSCWrapper_GetMenuLabel(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native boolean UVSCWrapper_IsMenuEnabled(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native boolean UVSCWrapper_IsMenuItem(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native boolean UVSCWrapper_IsMenuGroup(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native boolean UVSCWrapper_IsMenuGroupEnd(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  public final static native boolean UVSCWrapper_IsMenuEnd(long jarg1, UVSCWrapper jarg1_, int jarg2, int jarg3);
  /**
   * Nothing in Java orders the session calls from Connect through Stop; any required sequence is
   * enforced, if at all, by native code.
   */
  public final static native int UVSCWrapper_Connect(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_Disconnect(long jarg1, UVSCWrapper jarg1_, boolean jarg2, boolean jarg3);
  public final static native int UVSCWrapper_FlashDownload(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_SetDebugTarget(long jarg1, UVSCWrapper jarg1_, boolean jarg2);
  public final static native int UVSCWrapper_StartDebug(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_StopDebug(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_Reset(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_Command(long jarg1, UVSCWrapper jarg1_, String jarg2);
  public final static native int UVSCWrapper_Run(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_RunToAddress(long jarg1, UVSCWrapper jarg1_, BigInteger jarg2);
  public final static native int UVSCWrapper_Step(long jarg1, UVSCWrapper jarg1_, boolean jarg2, int jarg3);
  public final static native int UVSCWrapper_StepOver(long jarg1, UVSCWrapper jarg1_, int jarg2);
  public final static native int UVSCWrapper_StepOut(long jarg1, UVSCWrapper jarg1_);
  public final static native int UVSCWrapper_Stop(long jarg1, UVSCWrapper jarg1_);
  /**
   * These take no object argument, so they act on module-wide native state rather than on a
   * UVSCWrapper instance.
   */
  public final static native int UVSCWrapper_Init();
  public final static native int UVSCWrapper_UnInit();
  public final static native void UVSCWrapper_AboutToTerminate();
  public final static native boolean UVSCWrapper_IsInitialized();
  public final static native boolean UVSCWrapper_IsTerminating();

  /**
   * Private so that only the static block above runs it, once when the class is initialized.
   */
  private final static native void swig_module_init();

  /**
   * Native code calls this when a director-connected virtual method runs. It calls the Java method
   * of the same name on self, so the call reaches whatever implementation self's class provides,
   * including a subclass override.
   */
  public static void SwigDirector_UVSCLogCallback_Log(UVSCLogCallback self, String arg1) {
    self.Log(arg1);
  }

  public static void SwigDirector_UVSCLogCallback_LogLine(UVSCLogCallback self, String arg1) {
    self.LogLine(arg1);
  }

  /**
   * The third argument stays a long, the same type as jarg4 of the MsgBox natives, so the value
   * passes through without narrowing.
   */
  public static void SwigDirector_UVSCCallback_MsgBox(UVSCCallback self, String arg1, String arg2, long arg3) {
    self.MsgBox(arg1, arg2, arg3);
  }

  public static void SwigDirector_UVSCCallback_Event(UVSCCallback self, String arg1) {
    self.Event(arg1);
  }

  public static void SwigDirector_UVSCCallback_Log(UVSCCallback self, String arg1) {
    self.Log(arg1);
  }

  public static void SwigDirector_UVSCCallback_Output(UVSCCallback self, String arg1) {
    self.Output(arg1);
  }

  /**
   * The int channel argument comes before the text, matching the OutputSerial natives;
   * ClearSerialOutput below takes the same int on its own.
   */
  public static void SwigDirector_UVSCCallback_OutputSerial(UVSCCallback self, int arg1, String arg2) {
    self.OutputSerial(arg1, arg2);
  }

  /**
   * As with each director method here, an exception thrown by the Java override leaves this method
   * and returns to the native caller as a pending JNI exception.
   */
  public static void SwigDirector_UVSCCallback_ClearSerialOutput(UVSCCallback self, int arg1) {
    self.ClearSerialOutput(arg1);
  }

}
