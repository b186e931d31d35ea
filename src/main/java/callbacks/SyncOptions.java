package callbacks;

public class SyncOptions {
    public boolean checkAudio;
    public boolean checkVirtual;
    public boolean checkFiles;
    public boolean checkLinks;
    public boolean checkDays;
    public boolean checkYears;
    public boolean checkImages;
}
