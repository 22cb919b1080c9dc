/*
 * Abstract base for a diagnostic virtual machine that owns a read channel, a write queue and a
 * main runnable for one client. Construction stores the context, package, executors and
 * parameters, and picks a main runnable based on the package schema. The longer constructors chain
 * down to it and then attach the writer and reader. Writer, reader and remote client each accept
 * only their first non-null assignment. onStart submits the read channel and main runnable to the
 * shared executor group, and both onStop and forceStop hand cleanup to the subclass's
 * stopDiagnosticApplication.
 */
package com.draronex.diagnostic.davm;

import android.content.Context;

import com.draronex.diagnostic.fwcom.AdvanceQueueReader;
import com.draronex.diagnostic.fwcom.AdvanceQueueWriter;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationSettings;

import io.netty.util.concurrent.EventExecutorGroup;

/**
 * <h1>VM基类定义</h1>
 * 可供应用程序继承
 */
public abstract class VM<MessageType extends IMessage>
        extends MachineBase
        implements IClientResource,
        IMessageHandlerPipelineBuilder<MessageType> {

    /**
     * 远程连接客户端ID
     */
    private long clientId;

    /**
     * 诊断包
     */
    private DiagnosticPackageInfo packageInfo;

    /**
     * 运行时上下文
     */
    private Context runtimeContext;

    /**
     * 运行参数
     */
    private String[] runParameters;

    /**
     * 写通道
     */
    private AdvanceQueueWriter<MessageType> writer;

    /**
     * 读通道
     */
    private MessageReadChannel<MessageType> readChannel;

    /**
     * 主执行对象
     */
    private VMMainRunnable<MessageType> mainRunnable;

    /**
     * 远程客户端对象
     */
    private ClientInfo remoteClient;

    /**
     * 异步执行器组
     */
    private EventExecutorGroup executors;

    /**
     * 强制被停止的标志
     */
    private boolean isStopForced = false;

    /**
     * 构造器
     */
    protected VM(Context context,
                 DiagnosticPackageInfo packageInfo,
                 EventExecutorGroup executors,
                 String[] runParameters){
        // packageInfo must be non-null and have a non-null schema, because the schema is read
        // below.
        this.runtimeContext = context;
        this.packageInfo = packageInfo;
        this.executors = executors;
        this.runParameters = runParameters;

        // Only the exact "SchemaV1" schema leaves the main runnable unset. Every other schema gets
        // a VMv2MainRunnable built from this VM and the run parameters.
        if(packageInfo.getSchema().equals("SchemaV1")) {
            this.mainRunnable = null;
        }else {
            this.mainRunnable = new VMv2MainRunnable<MessageType>(this, runParameters);
        }
    }

    /**
     * 构造器
     */
    protected VM(Context context,
                 DiagnosticPackageInfo packageInfo,
                 AdvanceQueueWriter<MessageType> writer,
                 AdvanceQueueReader<MessageType> reader,
                 EventExecutorGroup executors,
                 String[] runParameters) {
        // Fields are set by the base constructor first. The writer and reader are attached
        // afterwards, so the setters see them still null and accept the values.
        this(context, packageInfo, executors, runParameters);
        this.setWriter(writer);
        this.setReader(reader);
    }

    protected VM(Context context,
                 long clientId,
                 DiagnosticPackageInfo packageInfo,
                 AdvanceQueueWriter<MessageType> writer,
                 AdvanceQueueReader<MessageType> reader,
                 EventExecutorGroup executors,
                 String[] runParameters) {
        // The client ID is assigned last, after the chained constructors have run.
        this(context, packageInfo, writer, reader, executors, runParameters);
        this.clientId = clientId;
    }

    /**
     * 设置写通道
     */
    protected void setWriter(AdvanceQueueWriter<MessageType> writer) {
        // Only the first assignment sticks, and a later call is silently ignored. Passing null
        // leaves the field open for a later call.
        if(this.writer == null) this.writer = writer;
    }

    /**
     * 设置读通道
     */
    protected void setReader(AdvanceQueueReader<MessageType> reader) {
        // The read channel is built once, wrapping the given reader, with this VM passed in twice
        // as its other two arguments. Later calls do nothing even if they pass a different reader.
        if(this.readChannel == null)
            this.readChannel = new MessageReadChannel<>(
                    this,
                    reader,
                    this);
    }

    /**
     * 获取读通道
     *
     * 此方法提供给内部使用
     */
    protected MessageReadChannel<MessageType> getReadChannel() {
        // Null when no reader was ever set.
        return readChannel;
    }

    /**
     * 获取诊断包
     */
    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * 获取客户端ID
     */
    @Override
    public long getClientId() {
        return clientId;
    }

    /**
     * 设置客户端ID
     */
    @Override
    public void setClientId(long value) {
        clientId = value;
    }

    /**
     * 获取远程客户端对象
     */
    public ClientInfo getRemoteClient() {
        return remoteClient;
    }

    /**
     * 设置远程客户端对象
     */
    public void setRemoteClient(ClientInfo remoteClient) {
        // Like setWriter, this ignores calls once a remote client is stored.
        if(this.remoteClient == null)
            this.remoteClient = remoteClient;
    }

    /**
     * 获取运行时上下文
     */
    public Context getRuntimeContext() {
        return runtimeContext;
    }

    /**
     * 获取写通道
     *
     * 此方法提供给内部使用
     */
    public AdvanceQueueWriter<MessageType> getWriter() {
        return writer;
    }

    /**
     * 获取主执行对象
     */
    public VMMainRunnable<MessageType> getMainRunnable() {
        return mainRunnable;
    }

    /**
     * 设置主执行对象
     */
    protected void setMainRunnable(VMMainRunnable<MessageType> mainRunnable) {
        // Unlike the other setters, this replaces any existing runnable, including the one chosen
        // in the constructor.
        this.mainRunnable = mainRunnable;
    }

    /**
     * 获取执行参数
     */
    public String[] getRunParameters() {
        return runParameters;
    }

    /**
     * 获取应用设置
     */
    public ApplicationProfile getApplicationProfile() {
        // Looks up the settings singleton for the runtime context on every call rather than
        // caching it.
        return ApplicationSettings
                .getInstance(getRuntimeContext())
                .getApplicationProfile(true);
    }

    /**
     * 获取异步执行器组
     */
    public EventExecutorGroup getExecutors() {
        return executors;
    }

    /**
     * 子类需要覆盖这个方法实现在停止时的清理操作
     */
    protected abstract void stopDiagnosticApplication(boolean isForced);

    /**
     * Each part is submitted only if present. The read channel and main runnable then run
     * concurrently on the executor group, and this method does not wait for them.
     */
    @Override
    protected void onStart() throws Exception {
        if(readChannel != null)
            executors.submit(readChannel);
        if(mainRunnable != null)
            executors.submit(mainRunnable);
    }

    /**
     * isStopForced is true only while forceStop is running, so this reports a forced stop only if
     * onStop runs during that call.
     */
    @Override
    protected void onStop() {
        stopDiagnosticApplication(isStopForced);
    }

    /**
     * Calls the subclass cleanup directly instead of going through onStop. The flag is raised only
     * for the duration of that call.
     */
    public void forceStop() {
        isStopForced = true;
        stopDiagnosticApplication(true);
        isStopForced = false;
    }

    /**
     * The default handles no commands and returns false. Subclasses override it to accept
     * commands.
     */
    public boolean control(String command, String actionParam){
        return false;
    }
}
