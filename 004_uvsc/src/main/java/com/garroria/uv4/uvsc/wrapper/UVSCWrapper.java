/*
 * Java proxy for a native object reached through JNI. Each instance holds a raw native pointer,
 * and every instance method is a one-line forwarder to a static function in UVSCWrapperDLLJNI that
 * takes that pointer and the proxy itself. An ownership flag set at construction decides whether
 * delete() frees the native object. finalize() and explicit delete() share that release path,
 * which zeroes the pointer so that any later forwarder sends 0. The static methods call the native
 * layer with no instance at all. No results are cached in Java, so every getter is a fresh native
 * call.
 */
package com.garroria.uv4.uvsc.wrapper;

import java.math.BigInteger;

public class UVSCWrapper {
    /**
     * Address of the native object this proxy stands for. Zero means the proxy has none, either
     * because it was built with 0 or because delete() has already run.
     */
    private long swigCPtr;

    /**
     * True when this proxy is responsible for freeing the native object. Protected, so subclasses
     * can read or change it. delete() clears it before freeing, so a second release attempt finds
     * it false.
     */
    protected boolean swigCMemOwn;

    /**
     * Wraps an existing native pointer without allocating anything. With cMemoryOwn false,
     * delete() only drops the pointer and never calls delete_UVSCWrapper, so the native object's
     * lifetime is managed elsewhere.
     */
    public UVSCWrapper(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    /**
     * Static so it accepts null. A null proxy maps to 0 instead of throwing. For example,
     * SetCallback(null) passes 0 as the callback pointer through UVSCCallback.getCPtr, which
     * follows the same pattern.
     */
    public static long getCPtr(UVSCWrapper obj) {
        return ((obj == null) ? 0 : obj.swigCPtr);
    }

    /**
     * Runs when the collector reclaims the proxy and routes through delete(), so an owning proxy
     * that was never deleted explicitly still frees its native object. If delete() already ran,
     * the pointer is 0 and this does nothing.
     */
    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so an explicit delete() and finalize(), or two threads, cannot both pass the
     * pointer check and free the same object. Trace for an owning proxy: the first call sees a
     * non-zero pointer and true ownership, clears ownership, frees, then zeroes the pointer. A
     * second call sees 0 and returns. A non-owning proxy only has its pointer zeroed.
     */
    public synchronized void delete() {
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                // Cleared before the native free, so even a re-entrant call on the same thread,
                // which the synchronized lock allows, would skip the free instead of repeating it.
                swigCMemOwn = false;
                UVSCWrapperDLLJNI.delete_UVSCWrapper(swigCPtr);
            }
            // Zeroed whether or not this proxy owned the object, so a proxy that merely borrowed
            // the pointer also stops using it after delete().
            swigCPtr = 0;
        }
    }

    /**
     * Allocates a fresh native object and takes ownership (true), so delete() or finalize() will
     * release it. Each call creates a separate native instance.
     */
    public UVSCWrapper() {
        this(UVSCWrapperDLLJNI.new_UVSCWrapper(), true);
    }

    /**
     * Like every instance forwarder below, passes swigCPtr together with this. The reference
     * argument keeps the proxy reachable during the native call, so finalize() cannot run
     * mid-call. After delete() the pointer passed is 0.
     */
    public int getVersion() {
        return UVSCWrapperDLLJNI.UVSCWrapper_getVersion(swigCPtr, this);
    }

    /**
     * Passes the callback twice: as a raw pointer from UVSCCallback.getCPtr (0 when cb is null)
     * and as the Java object itself.
     */
    public void SetCallback(UVSCCallback cb) {
        UVSCWrapperDLLJNI.UVSCWrapper_SetCallback(swigCPtr, this, UVSCCallback.getCPtr(cb), cb);
    }

    public void DelCallback() {
        UVSCWrapperDLLJNI.UVSCWrapper_DelCallback(swigCPtr, this);
    }

    public void SetUVPath(String path) {
        UVSCWrapperDLLJNI.UVSCWrapper_SetUVPath(swigCPtr, this, path);
    }

    public void SetPortNumber(int port) {
        UVSCWrapperDLLJNI.UVSCWrapper_SetPortNumber(swigCPtr, this, port);
    }

    public boolean IsDebugging() {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsDebugging(swigCPtr, this);
    }

    public boolean IsRunning() {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsRunning(swigCPtr, this);
    }

    public String GetLastUV4Error() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetLastUV4Error(swigCPtr, this);
    }

    public String GetApplication() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetApplication(swigCPtr, this);
    }

    public String GetTargetName() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetTargetName(swigCPtr, this);
    }

    /**
     * The value arrives as BigInteger rather than long, so results above Long.MAX_VALUE stay
     * positive. For example, all 64 bits set reads as 18446744073709551615 instead of -1.
     */
    public BigInteger GetPC() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetPC(swigCPtr, this);
    }

    public int EnumTasks() {
        return UVSCWrapperDLLJNI.UVSCWrapper_EnumTasks(swigCPtr, this);
    }

    public int GetTaskCount() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetTaskCount(swigCPtr, this);
    }

    public int GetTaskID(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetTaskID(swigCPtr, this, index);
    }

    public String GetTaskName(int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetTaskName(swigCPtr, this, nTask);
    }

    public int GetTaskState(int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetTaskState(swigCPtr, this, nTask);
    }

    public int EnumStackFrames(int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_EnumStackFrames(swigCPtr, this, nTask);
    }

    public int GetStackCount() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetStackCount(swigCPtr, this);
    }

    public int GetStackFrameCount(int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetStackFrameCount(swigCPtr, this, nTask);
    }

    public String GetStackFrameString(int nTask, int nFrame) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetStackFrameString(swigCPtr, this, nTask, nFrame);
    }

    /**
     * The address goes out as BigInteger. The same type is used wherever this class passes or
     * returns addresses and expression results, such as FileLineToAddress, CalcExpression and
     * RunToAddress.
     */
    public String AddressToFileLine(BigInteger address) {
        return UVSCWrapperDLLJNI.UVSCWrapper_AddressToFileLine(swigCPtr, this, address);
    }

    public BigInteger FileLineToAddress(String file, int nLine) {
        return UVSCWrapperDLLJNI.UVSCWrapper_FileLineToAddress(swigCPtr, this, file, nLine);
    }

    public boolean HasAddressForFileLine(String file, int nLine) {
        return UVSCWrapperDLLJNI.UVSCWrapper_HasAddressForFileLine(swigCPtr, this, file, nLine);
    }

    public BigInteger CalcExpression(String expr) {
        return UVSCWrapperDLLJNI.UVSCWrapper_CalcExpression(swigCPtr, this, expr);
    }

    public String EvalExpressionToString(String expr, BigInteger address) {
        return UVSCWrapperDLLJNI.UVSCWrapper_EvalExpressionToString(swigCPtr, this, expr, address);
    }

    public int EvaluateWatchExpression(String expr, BigInteger address) {
        return UVSCWrapperDLLJNI.UVSCWrapper_EvaluateWatchExpression(swigCPtr, this, expr, address);
    }

    public int RemoveWatchExpression(String expr) {
        return UVSCWrapperDLLJNI.UVSCWrapper_RemoveWatchExpression(swigCPtr, this, expr);
    }

    /**
     * Takes the variable, frame and task numbers in that order. This is the same argument order as
     * the GetVariable… and Is… queries that follow.
     */
    public int EnumVariables(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_EnumVariables(swigCPtr, this, nVariable, nFrame, nTask);
    }

    /**
     * Argument order differs from its neighbours. The parent comes first, then frame and task, and
     * an extra index comes last. So GetVariableID(p, f, t, i) is not a drop-in match for the
     * three-argument calls.
     */
    public int GetVariableID(int nParent, int nFrame, int nTask, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetVariableID(swigCPtr, this, nParent, nFrame, nTask, index);
    }

    public int GetVariableCount(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetVariableCount(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public String GetVariableName(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetVariableName(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public String GetQualifiedVariableName(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetQualifiedVariableName(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public String GetVariableType(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetVariableType(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public String GetVariableValue(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetVariableValue(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsVariableValueEditable(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsVariableValueEditable(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean SetVariableValue(int nVariable, int nFrame, int nTask, String expression) {
        return UVSCWrapperDLLJNI.UVSCWrapper_SetVariableValue(swigCPtr, this, nVariable, nFrame, nTask, expression);
    }

    public int GetVariableTypeSize(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetVariableTypeSize(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public int GetVariableFlags(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetVariableFlags(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsPointer(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsPointer(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsFunction(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsFunction(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsStruct(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsStruct(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsUnion(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsUnion(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsClass(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsClass(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsArray(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsArray(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsEnum(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsEnum(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsAuto(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsAuto(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsParam(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsParam(swigCPtr, this, nVariable, nFrame, nTask);
    }

    public boolean IsStatic(int nVariable, int nFrame, int nTask) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsStatic(swigCPtr, this, nVariable, nFrame, nTask);
    }

    /**
     * The three Create… methods return a long and take a hit count and an enabled flag as their
     * last two arguments. CreateWatchpoint also takes a type and access size before them.
     */
    public long CreateExecBreakpoint(String expression, int hitCount, boolean enabled) {
        return UVSCWrapperDLLJNI.UVSCWrapper_CreateExecBreakpoint(swigCPtr, this, expression, hitCount, enabled);
    }

    public long CreateLineBreakpoint(String file, int nLine, int hitCount, boolean enabled) {
        return UVSCWrapperDLLJNI.UVSCWrapper_CreateLineBreakpoint(swigCPtr, this, file, nLine, hitCount, enabled);
    }

    public long CreateWatchpoint(String expression, int type, int accSize, int hitCount, boolean enabled) {
        return UVSCWrapperDLLJNI.UVSCWrapper_CreateWatchpoint(swigCPtr, this, expression, type, accSize, hitCount, enabled);
    }

    public int DeleteBreakpoint(long nTickMark) {
        return UVSCWrapperDLLJNI.UVSCWrapper_DeleteBreakpoint(swigCPtr, this, nTickMark);
    }

    public int EnableBreakpoint(long nTickMark, boolean enable) {
        return UVSCWrapperDLLJNI.UVSCWrapper_EnableBreakpoint(swigCPtr, this, nTickMark, enable);
    }

    public int EnumerateBreakpoints() {
        return UVSCWrapperDLLJNI.UVSCWrapper_EnumerateBreakpoints(swigCPtr, this);
    }

    /**
     * Reads one entry by index. It only forwards the index; Java itself keeps no list of
     * enumerated entries.
     */
    public String GetEnumeratedBreakpoint(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetEnumeratedBreakpoint(swigCPtr, this, index);
    }

    public void ClearBreakpointEnumeration() {
        UVSCWrapperDLLJNI.UVSCWrapper_ClearBreakpointEnumeration(swigCPtr, this);
    }

    public int EnumRegisters() {
        return UVSCWrapperDLLJNI.UVSCWrapper_EnumRegisters(swigCPtr, this);
    }

    public int ReadRegisterValues() {
        return UVSCWrapperDLLJNI.UVSCWrapper_ReadRegisterValues(swigCPtr, this);
    }

    public int SetRegisterValue(int index, String expression) {
        return UVSCWrapperDLLJNI.UVSCWrapper_SetRegisterValue(swigCPtr, this, index, expression);
    }

    public int GetRegisterGroupCount() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetRegisterGroupCount(swigCPtr, this);
    }

    public int GetRegisterCount() {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetRegisterCount(swigCPtr, this);
    }

    public String GetRegisterGroupName(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetRegisterGroupName(swigCPtr, this, index);
    }

    public String GetRegisterName(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetRegisterName(swigCPtr, this, index);
    }

    public String GetRegisterValueString(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetRegisterValueString(swigCPtr, this, index);
    }

    public int GetRegisterGroupIndex(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetRegisterGroupIndex(swigCPtr, this, index);
    }

    public long GetRegisterType(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetRegisterType(swigCPtr, this, index);
    }

    public boolean IsRegister(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsRegister(swigCPtr, this, index);
    }

    public boolean IsRegisterEditable(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsRegisterEditable(swigCPtr, this, index);
    }

    public boolean IsRegisterPC(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsRegisterPC(swigCPtr, this, index);
    }

    public boolean RegisterHasChildren(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_RegisterHasChildren(swigCPtr, this, index);
    }

    public boolean RegisterHasParent(int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_RegisterHasParent(swigCPtr, this, index);
    }

    /**
     * The Java side does not compare length with buf.length. Both are forwarded unchanged, and the
     * returned int comes straight from the native call. WriteMemory, WriteToSerial and
     * ReadDisassembly follow the same pattern.
     */
    public int ReadMemory(BigInteger address, byte[] buf, int length) {
        return UVSCWrapperDLLJNI.UVSCWrapper_ReadMemory(swigCPtr, this, address, buf, length);
    }

    public int WriteMemory(BigInteger address, byte[] buf, int length) {
        return UVSCWrapperDLLJNI.UVSCWrapper_WriteMemory(swigCPtr, this, address, buf, length);
    }

    public int WriteToSerial(int nChannel, byte[] buf, int length) {
        return UVSCWrapperDLLJNI.UVSCWrapper_WriteToSerial(swigCPtr, this, nChannel, buf, length);
    }

    /**
     * Same as ReadMemory, plus a linesBefore count that is forwarded as given.
     */
    public int ReadDisassembly(BigInteger address, byte[] buf, int length, int linesBefore) {
        return UVSCWrapperDLLJNI.UVSCWrapper_ReadDisassembly(swigCPtr, this, address, buf, length, linesBefore);
    }

    public int Show() {
        return UVSCWrapperDLLJNI.UVSCWrapper_Show(swigCPtr, this);
    }

    public int Hide() {
        return UVSCWrapperDLLJNI.UVSCWrapper_Hide(swigCPtr, this);
    }

    public int ExecMenu(int type, int id) {
        return UVSCWrapperDLLJNI.UVSCWrapper_ExecMenu(swigCPtr, this, type, id);
    }

    public int ShowDebugWindow(int id) {
        return UVSCWrapperDLLJNI.UVSCWrapper_ShowDebugWindow(swigCPtr, this, id);
    }

    public int ShowSystemViewer(int id) {
        return UVSCWrapperDLLJNI.UVSCWrapper_ShowSystemViewer(swigCPtr, this, id);
    }

    public int ShowPeripheralDialog(int id) {
        return UVSCWrapperDLLJNI.UVSCWrapper_ShowPeripheralDialog(swigCPtr, this, id);
    }

    public int EnumMenus(int type) {
        return UVSCWrapperDLLJNI.UVSCWrapper_EnumMenus(swigCPtr, this, type);
    }

    public int GetMenuID(int type, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetMenuID(swigCPtr, this, type, index);
    }

    public String GetMenuLabel(int type, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_GetMenuLabel(swigCPtr, this, type, index);
    }

    public boolean IsMenuEnabled(int type, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsMenuEnabled(swigCPtr, this, type, index);
    }

    public boolean IsMenuItem(int type, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsMenuItem(swigCPtr, this, type, index);
    }

    public boolean IsMenuGroup(int type, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsMenuGroup(swigCPtr, this, type, index);
    }

    public boolean IsMenuGroupEnd(int type, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsMenuGroupEnd(swigCPtr, this, type, index);
    }

    public boolean IsMenuEnd(int type, int index) {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsMenuEnd(swigCPtr, this, type, index);
    }

    public int Connect() {
        return UVSCWrapperDLLJNI.UVSCWrapper_Connect(swigCPtr, this);
    }

    /**
     * Both flags are forwarded unchanged. This wrapper does not change the proxy's pointer or
     * ownership, so the native object stays allocated until delete() or finalize().
     */
    public int Disconnect(boolean bTerminate, boolean notify) {
        return UVSCWrapperDLLJNI.UVSCWrapper_Disconnect(swigCPtr, this, bTerminate, notify);
    }

    public int FlashDownload() {
        return UVSCWrapperDLLJNI.UVSCWrapper_FlashDownload(swigCPtr, this);
    }

    public int SetDebugTarget(boolean bHardware) {
        return UVSCWrapperDLLJNI.UVSCWrapper_SetDebugTarget(swigCPtr, this, bHardware);
    }

    public int StartDebug() {
        return UVSCWrapperDLLJNI.UVSCWrapper_StartDebug(swigCPtr, this);
    }

    public int StopDebug() {
        return UVSCWrapperDLLJNI.UVSCWrapper_StopDebug(swigCPtr, this);
    }

    public int Reset() {
        return UVSCWrapperDLLJNI.UVSCWrapper_Reset(swigCPtr, this);
    }

    public int Command(String cmd) {
        return UVSCWrapperDLLJNI.UVSCWrapper_Command(swigCPtr, this, cmd);
    }

    public int Run() {
        return UVSCWrapperDLLJNI.UVSCWrapper_Run(swigCPtr, this);
    }

    public int RunToAddress(BigInteger address) {
        return UVSCWrapperDLLJNI.UVSCWrapper_RunToAddress(swigCPtr, this, address);
    }

    public int Step(boolean bStepInstruction, int count) {
        return UVSCWrapperDLLJNI.UVSCWrapper_Step(swigCPtr, this, bStepInstruction, count);
    }

    public int StepOver(int count) {
        return UVSCWrapperDLLJNI.UVSCWrapper_StepOver(swigCPtr, this, count);
    }

    public int StepOut() {
        return UVSCWrapperDLLJNI.UVSCWrapper_StepOut(swigCPtr, this);
    }

    public int Stop() {
        return UVSCWrapperDLLJNI.UVSCWrapper_Stop(swigCPtr, this);
    }

    /**
     * Static and instance-free, so it can be called before any UVSCWrapper exists. It uses no
     * swigCPtr, so delete() on any instance does not affect it.
     */
    public static int Init() {
        return UVSCWrapperDLLJNI.UVSCWrapper_Init();
    }

    public static int UnInit() {
        return UVSCWrapperDLLJNI.UVSCWrapper_UnInit();
    }

    /**
     * Returns nothing, unlike the other static calls. Any outcome is only observable through
     * IsTerminating or other native queries.
     */
    public static void AboutToTerminate() {
        UVSCWrapperDLLJNI.UVSCWrapper_AboutToTerminate();
    }

    /**
     * Like IsTerminating, it returns a boolean straight from native code with no Java-side state,
     * so repeated calls may differ.
     */
    public static boolean IsInitialized() {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsInitialized();
    }

    public static boolean IsTerminating() {
        return UVSCWrapperDLLJNI.UVSCWrapper_IsTerminating();
    }

}
