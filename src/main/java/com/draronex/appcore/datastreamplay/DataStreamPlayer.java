/*
 * Plays back a recorded data-stream file frame by frame and reports each step to a listener. The
 * file starts with a 14-byte ASCII marker and a 4-byte frame count, and frames begin at offset 18.
 * Each frame links to its neighbours by byte offset and carries gzip-compressed JSON. Timed
 * playback works as a loop: readFrameHandler reads the next frame, then the ScheduleMachine
 * handler's handleMessage waits to match the recorded gap, plays the frame and posts again. pause,
 * prev, next and some steer this loop. onStart, onStop, handleMessage and playDataFrame lock the
 * player while they touch the file, the current frame and the timing fields.
 */
package com.draronex.appcore.datastreamplay;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataStreamPlayer extends ScheduleMachine {
    private File recordFile;
    private RandomAccessFile file;
    /**当前帧索引*/
    private volatile int currentFrameIndex;
    /**帧总数*/
    private volatile int frameCount;
    /**当前帧偏移*/
    private volatile long currentFrameOffset;

    private IDataStreamPlayerListener listener;
    private DataStreamPlayerNotification notification;

    /**
     * A single frame object that readFrameData overwrites on every read.
     */
    private DataStreamFrame currentFrame;

    /**
     * 上一帧在回放时的时间戳
     * */
    private long preFramePlayTimestamp;

    /**
     * 上一帧在原始录波时的时间戳
     * */
    private long preFrameTimestamp;

    private static final int delay = 200;     //帧间调度延时(ms)

    private Object mRndAccFileLocker = new Object();

    //是否暂停控制变量
    private AtomicBoolean isPaused;

    //播放器是否正在初始化中
    private AtomicBoolean isInitializing;
    /**
     * stopWithoutNotice sets this to false so onStop skips the STOP notice.
     */
    private boolean withNotice = true;

    public DataStreamPlayer(String recordFilePath,IDataStreamPlayerListener listener){
        this.recordFile = new File(recordFilePath);
        this.currentFrameOffset = 0L;
        this.notification = new DataStreamPlayerNotification();
        this.listener = listener;
        this.isPaused = new AtomicBoolean(false);
        // Starts true so that prev, next and consume wait until onStart finishes.
        this.isInitializing = new AtomicBoolean(true);
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        synchronized (this){
            try{
                if(!recordFile.exists()){
                    notifyError(getErrorNotification(40001,"record file not found."));
                    return;
                }

                if(!isRecordFileValid()){
                    notifyError(getErrorNotification(40002,"record file format invalid."));
                    return;
                }
                // isRecordFileValid has already read the 14 marker bytes, so this reads the frame
                // count from bytes 14 to 17.
                this.frameCount = file.readInt();

                this.currentFrameOffset = 18;
                this.currentFrameIndex = 0;
                this.preFrameTimestamp = 0;
                isPaused.set(false);

                // The first frame is read and announced in the START notice. Its timestamp becomes
                // the pacing baseline for the next frame.
                readFrameData();
                currentFrameIndex++;
                preFrameTimestamp = currentFrame.getTimestamp();
                preFramePlayTimestamp = System.currentTimeMillis();


                //1:构造播放器状态通知对象
                notification.setState("START");
                notification.setFrameData(JSON.parseObject(ZipUtils.decompressForGzip(currentFrame.getContent()), DiagnosticMessage.CDSMessage.class));
                notification.setFrameCount(frameCount);
                notification.setErrorText("");
                notification.setErrorCode(0);
                notification.setCurrentFrameIndex(currentFrameIndex);
                notify(notification);

                // Cleared after the START notice, or when start fails. Until then prev, next and
                // consume recurse every 15 ms.
                isInitializing.set(false);

            }catch (Exception e){
                e.printStackTrace();
                notifyError(getErrorNotification(40003,"record file not found."));
            }finally {
                // The finally block also runs for the early returns above, so the waiting loops
                // end even when the file is missing or invalid.
                isInitializing.set(false);
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        synchronized (this){
            if(this.file!=null){
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    file = null;
                }
            }

            notification.setCurrentFrameIndex(currentFrameIndex);
            notification.setErrorCode(0);
            notification.setErrorText("");
            notification.setFrameCount(frameCount);
            notification.setFrameData(null);
            notification.setState("STOP");
            if(withNotice){
                notify(notification);
            }
            // After stop the notification object is gone, so playDataFrame must not run again.
            notification = null;

            if(currentFrame!=null){
                currentFrame.setContent(null);
            }
            currentFrame = null;
        }
    }

    public void stopWithoutNotice(){
        withNotice = false;
        stop();
    }

    public void prev(){
        if(isInitializing.get()){
            MiscUtils.sleep(15);
            prev();
            return;
        }
        readPrevFrame();
    }

    public void next(){
        if(isInitializing.get()){
            MiscUtils.sleep(15);
            next();
            return;
        }
        readNextFrame(false);
    }
    /**
     * Unlike prev and next, this does not wait for initialization. readSomeFrame just returns
     * false until the player is running.
     */
    public void some(int fi){
        readSomeFrame(fi);
    }

    public void pause(){
        // Only the flag is set. A read frame already queued is still played once, and then
        // handleMessage stops posting.
        if(!isRunning()){
            return;
        }
        isPaused.set(true);
    }

    public void consume(){
        if(!isRunning()){
            return;
        }
        if(isInitializing.get()){
            MiscUtils.sleep(15);
            consume();
            return;
        }
        isPaused.set(false);
        // Starts the loop. The first read happens 200 ms later on readFrameHandler.
        Message msg = readFrameHandler.obtainMessage(0);
        readFrameHandler.sendMessageDelayed(msg,delay);

    }

    /**
     * Stage one of the loop: a message 0 reads the next frame, and readNextFrame(true) then posts
     * to the schedule handler, whose handleMessage plays it.
     */
    private Handler readFrameHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:{
                    DataStreamPlayer.this.readNextFrame(true);
                }break;
                default:{
                    super.handleMessage(msg);
                }break;
            }

        }
    };

    @Override
    protected void handleMessage(Message msg) {
        if(!isRunning()){
            return;
        }
        try {
            synchronized (this){
                //当前帧已释放时
                if(currentFrame==null){
                    return;
                }
                String json = ZipUtils.decompressForGzip(currentFrame.getContent());

                long dur_1 = this.preFrameTimestamp;
                // dur_2 is the recorded gap and dur_3 is the time since the last play. For
                // example, a gap of 500 ms with 120 ms elapsed gives nextDelay 380, but the sleep
                // is capped at 200 ms.
                long dur_2 = this.currentFrame.getTimestamp() - dur_1;

                long dur_3= System.currentTimeMillis()-preFramePlayTimestamp;

                long nextDelay = dur_2 - dur_3;

                // A zero previous timestamp means there is no baseline, so the frame plays without
                // waiting.
                if(dur_1 == 0){
                    /**
                     * 如果是第一次，则直接播放
                     * */
                    playDataFrame(json);
                }else{
                    if(nextDelay<=0){
                        /**
                         * 已到达播放时间点，直接播放
                         * */
                        playDataFrame(json);

                    }else{
                        try {
                            Thread.sleep(nextDelay>200?200:nextDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        playDataFrame(json);
                    }
                }

                System.gc();

                //停止录波回放
                if(!isRunning()){
                    return;
                }

                //已经是最后一祯
                if(currentFrameIndex>=frameCount){
                    //停止线程
                    stop();
                    return;
                }

                //暂停录波回放
                if(isPaused.get()){
                    return;
                }
                // Posting again to readFrameHandler continues the loop. The pause check above
                // breaks it.
                Message followMsg = readFrameHandler.obtainMessage(0);
                //会进入下一次循环
                readFrameHandler.sendMessageDelayed(followMsg,delay);
            }
        }catch (Exception e){
            stop();
            e.printStackTrace();
        }
    }

    /**
     * 倒退先前一帧
     * */
    private boolean readPrevFrame(){
        if(!isRunning()){
            return false;
        }
        // Frame 1 has no earlier frame to go back to.
        if(currentFrameIndex<=1){
            return false;
        }

        try {

            // The player seeks using the previous offset stored in the current frame. The frame is
            // played at once, whether or not playback is paused.
            file.seek(currentFrame.getPrevFrameOffset());
            readFrameData();
            currentFrameIndex--;
            playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
            return true;
        }catch (Exception e){
            stop();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取下一帧
     * @param readFlag true:handle方法调用,false:外部调用
     * @return boolean:true，成功;false,失败
     * */
    private boolean readNextFrame(boolean readFlag){
        if(!isRunning()){
            return false;
        }

        // At the end, a scheduled read stops the player, while a manual read only returns false.
        if(currentFrameIndex >=frameCount){
            if(readFlag){
                stop();
            }
            return false;
        }
        try {
            readFrameData();
            currentFrameIndex++;
            if(readFlag){
                // With readFlag true the frame is only read here and is played after the delay in
                // handleMessage. Otherwise it is played at once.
                Message followMsg = getScheduleHandler().obtainMessage(0);
                getScheduleHandler().sendMessageDelayed(followMsg,delay);
            }else{
                playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
            }
            return true;
        }catch (Exception e){
            stop();
            e.printStackTrace();
        }
        return false;
    }

    public boolean readSomeFrame(int fi){
        if(!isRunning()){
            return false;
        }
        // fi is one-based and must lie between 1 and frameCount.
        if(fi<1 || fi>frameCount){
            return false;
        }
        try {
            //内部播放
            boolean less_flag = false;
            // less_flag records that playback was running. Pending messages on both handlers are
            // then removed so that no queued frame plays after the jump.
            if(!isPaused.get()){
                less_flag = true;
            }

            isPaused.set(true);
            if(less_flag){
                readFrameHandler.removeMessages(0);
                getScheduleHandler().removeMessages(0);
            }

            //在当前帧中
            if(currentFrameIndex==fi){
                // If the player was running, it stays running and the loop continues from the
                // frame after fi. If it was paused, readNextFrame(false) reads and plays the frame
                // after fi at once.
                isPaused.set(!less_flag);
                readNextFrame(less_flag);
                return true;
            }else if(currentFrameIndex>fi){
                //在先前的帧中
                // The current frame's prev offset is already one step back.
                int skipNumber = currentFrameIndex - fi - 1;
                // For example, going from frame 5 to frame 2 gives skipNumber 2. The walk starts
                // at frame 4's offset, reads frame 4's previous offset (frame 3), then frame 3's
                // (frame 2), and seeks there.
                long prevFrameOffset = currentFrame.getPrevFrameOffset();
                while (skipNumber>0){
                    file.seek(prevFrameOffset);//要读取的当前帧的偏移
                    file.readLong();//时间戳

                    prevFrameOffset = file.readLong();

                    skipNumber--;
                }
                file.seek(prevFrameOffset);
                readFrameData();
                currentFrameIndex = fi;
                playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));

                if(less_flag){
                    isPaused.set(false);
                    readNextFrame(true);
                }
            }else if(currentFrameIndex<fi){
                //在后面的帧中
                int skipNumber = fi - currentFrameIndex - 1;
                long nextFrameOffset = currentFrame.getNextFrameOffset();

                while (skipNumber>0){
                    file.seek(nextFrameOffset);//要读取的当前帧的偏移
                    file.readLong();//时间戳
                    file.readLong();//上一帧偏移
                    nextFrameOffset = file.readLong();

                    skipNumber--;
                }
                file.seek(nextFrameOffset);
                readFrameData();
                currentFrameIndex = fi;
                playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));

                // After a jump while running, playback resumes by reading the frame after fi.
                if(less_flag){
                    isPaused.set(false);
                    readNextFrame(true);
                }
            }

            return true;
        }catch (Exception e){
            stop();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取录波文件帧数据，具体格式：
     * --------------------------------------------------------------------------------------
     * | 8 bytes 时间戳 | 8 byte 上一帧偏移 | 8 byte 下一帧偏移 | 4 byte 数据长度 | n byte 数据 |
     * --------------------------------------------------------------------------------------
     * */
    private void readFrameData() throws IOException {
        // Each read starts at the current file position, so callers must seek to a frame header
        // first, or be right after the previous frame.
        long timestamp = file.readLong();
        long prevFrameOffset = file.readLong();
        long nextFrameOffset = file.readLong();
        int contentLength = file.readInt();

        byte[] content = new byte[contentLength];
        file.read(content);

        if(currentFrame == null){
            currentFrame = new DataStreamFrame();
        }
        currentFrame.setTimestamp(timestamp);
        currentFrame.setPrevFrameOffset(prevFrameOffset);
        currentFrame.setNextFrameOffset(nextFrameOffset);
        currentFrame.setContent(content);
    }

    /**
     * 通知监听者播放一帧
     * @param json 数据帧解压缩后得到的json数据
     * */
    private void playDataFrame(String json) {
        synchronized (this){
            //1:记录该帧在原始录波时的时间戳
            preFrameTimestamp = currentFrame.getTimestamp();
            //2:记录播放时的当前时间
            preFramePlayTimestamp = System.currentTimeMillis();

            //3:构造播放器状态通知对象
            notification.setState("FRAME");
            notification.setFrameData(JSON.parseObject(json,DiagnosticMessage.CDSMessage.class));
            notification.setFrameCount(frameCount);
            notification.setErrorText("");
            notification.setErrorCode(0);
            notification.setCurrentFrameIndex(currentFrameIndex);
            notify(notification);
        }
    }

    /**
     * 判断录波文件是否有效
     * */
    private boolean isRecordFileValid() throws IOException {

        // The opened handle is kept in the field and left just after the marker, which is where
        // onStart reads the frame count.
        file = new RandomAccessFile(recordFile,"r");
        byte []head = new byte[14];
        file.read(head);
        String face = new String(head,"ASCII");
        if(!face.equals("LXH-DATASTREAM")){
            return false;
        }
        return true;
    }

    /**
     * 构造一个空DataStreamPlayerNotification
     * @param errCode 错误码
     * @param errText 错误描述
     * @return DataStreamPlayerNotification
     * */
    private DataStreamPlayerNotification getErrorNotification(int errCode,String errText){
        // Error notices carry state STOP with zero frame count and zero index.
        DataStreamPlayerNotification notification = new DataStreamPlayerNotification();
        notification.setCurrentFrameIndex(0);
        notification.setErrorCode(errCode);
        notification.setErrorText(errText);
        notification.setFrameCount(0);
        notification.setFrameData(null);
        notification.setState("STOP");
        return notification;
    }

    private void notifyError(DataStreamPlayerNotification notification){
        // The shared notification field is replaced, so a later onStop fills in and sends this
        // same object.
        this.notification = notification;
        notify(notification);
    }

    private void notify(DataStreamPlayerNotification notification){
        if(listener!=null){
            listener.onDataStreamPlayNotify(notification);
        }
    }
}
