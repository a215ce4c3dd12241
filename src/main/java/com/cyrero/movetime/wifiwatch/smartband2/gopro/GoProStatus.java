/*
 * Holds one camera status snapshot, filled through a staged builder that forces the order mode,
 * param1, param2, busy, then build. One private StatusBuilder implements all four stage interfaces
 * and returns itself from each setter, so the declared return type limits which call can come
 * next.
 */
package com.cyrero.movetime.wifiwatch.smartband2.gopro;

// Camera status values, built step by step from the status response bytes
public final class GoProStatus {

    /**
     * Package-private signed bytes; GoProService reads mode and busy directly.
     */
    byte mode;
    byte busy;
    byte param1;
    byte param2;

    private GoProStatus() {}

    public interface FirstStage{
        public SecondStage setParam1(byte param1);
    }
    public interface SecondStage{
        public ThirdStage setParam2(byte param2);
    }
    public interface ThirdStage{
        public BuildStep setBusy(byte busy);
    }
    public interface BuildStep{
        public GoProStatus build();
    }

    public static FirstStage builder(byte mode){
        return new StatusBuilder(mode);
    }

    private static final class StatusBuilder implements BuildStep,ThirdStage,FirstStage,SecondStage{
        private GoProStatus status;

        private StatusBuilder(byte mode){
            this.status = new GoProStatus();
            status.mode = mode;
        }

        @Override
        public SecondStage setParam1(byte param1){
            status.param1 = param1;
            return this;
        }

        @Override
        public ThirdStage setParam2(byte param2){
            status.param2 = param2;
            return this;
        }

        @Override
        public BuildStep setBusy(byte busy){
            status.busy = busy;
            return this;
        }

        @Override
        public GoProStatus build(){
            // Returns the single instance created in the constructor, not a copy.
            return status;
        }
    }
}
