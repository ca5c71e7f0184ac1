/*
 * Holds one account's exercise catalogue and resource manifest. It loads the active downloaded
 * version from disk, or the bundled assets when none exists, and answers lookups from it. sync
 * fetches a new manifest, copies or downloads each non-media file into a version directory through
 * download, then swaps active.json and the in-memory fields together under the object lock.
 * Transfers capture transferGeneration when they start and check it, along with paused, as they
 * run, so cancelDownloads or a pause stops them early. Media files sit in a separate cache that
 * cleanMedia trims by age.
 */
package com.sybezo.gm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentStore {
    private final Context context;
    private final Api api;
    private final File root;
    /**
     * Resources here carry id, type, version, size and sha256. This field is replaced together
     * with exercises and current inside sync's synchronized block.
     */
    private volatile JSONObject manifest;
    private volatile JSONArray exercises;
    /**
     * Directory of the active synced version, or null while the bundled assets are in use; image()
     * branches on this.
     */
    private volatile File current;
    public volatile boolean paused;
    /**
     * cancelDownloads increments this. sync and download record it at start and return once it no
     * longer matches.
     */
    private volatile long transferGeneration;
    public ContentStore(Context c, Api a) throws Exception {
        context=c; api=a; var account=c.getSharedPreferences("gm",Context.MODE_PRIVATE).getString("username","anonymous");
        // A stored name that fails the pattern, such as one containing a slash or longer than 80
        // characters, becomes "anonymous", so the account stays a single path segment.
        if(!account.matches("[a-zA-Z0-9_-]{1,80}"))account="anonymous";root=new File(c.getFilesDir(),"accounts/"+account+"/content");root.mkdirs();var f=new File(root,"active.json");
        // The manifest's version field names the directory holding the active files, and its
        // catalogue file supplies the exercises.
        if(f.isFile()){manifest=new JSONObject(new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8));current=new File(root,manifest.getString("version"));exercises=new JSONArray(new String(Files.readAllBytes(new File(current,"catalogue").toPath()),StandardCharsets.UTF_8));}
        else{
            // With no active.json, both documents come from bundled assets and current stays null.
            try(var in=c.getAssets().open("catalogue.json")){exercises=new JSONArray(new String(Api.readAll(in),StandardCharsets.UTF_8));}
            try(var in=c.getAssets().open("manifest.json")){manifest=new JSONObject(new String(Api.readAll(in),StandardCharsets.UTF_8));}
            current=null;
        }}
    /**
     * Matches against the whole serialized JSON of each exercise, so key names match as well as
     * values. A blank query returns every exercise.
     */
    public synchronized JSONArray search(String query)throws Exception{JSONArray out=new JSONArray();String q=query.toLowerCase(Locale.ROOT).trim();for(int i=0;i<exercises.length();i++){JSONObject x=exercises.getJSONObject(i);if(q.isEmpty()||x.toString().toLowerCase(Locale.ROOT).contains(q))out.put(x);}return out;}
    /**
     * Returns the first exercise whose id matches; an unknown id throws IOException.
     */
    public synchronized JSONObject exercise(String id)throws Exception{for(int i=0;i<exercises.length();i++)if(exercises.getJSONObject(i).getString("id").equals(id))return exercises.getJSONObject(i);throw new IOException("没有找到该资料");}
    /**
     * Looks up ids in the manifest's resources rather than the exercise catalogue.
     */
    public synchronized JSONObject resource(String id)throws Exception{JSONArray a=manifest.getJSONArray("resources");for(int i=0;i<a.length();i++)if(a.getJSONObject(i).getString("id").equals(id))return a.getJSONObject(i);throw new IOException("资料已移出发布清单");}
    /**
     * Keeps only video and audio resources, in manifest order.
     */
    public synchronized JSONArray media()throws Exception{JSONArray a=new JSONArray();JSONArray r=manifest.getJSONArray("resources");for(int i=0;i<r.length();i++)if(r.getJSONObject(i).getString("type").equals("video")||r.getJSONObject(i).getString("type").equals("audio"))a.put(r.getJSONObject(i));return a;}
    /**
     * Reads in 8 KB chunks and returns 64 lowercase hex characters, the form compared against each
     * resource's sha256.
     */
    static String hash(File f)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=new FileInputStream(f)){byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;)d.update(b,0,n);}StringBuilder s=new StringBuilder();for(byte x:d.digest())s.append(String.format(Locale.ROOT,"%02x",x&0xff));return s.toString();}
    /**
     * Both parts must be 1 to 100 letters, digits, underscores or hyphens. For example, id "a1"
     * and version "v2" give "a1-v2", which is used as a file name.
     */
    private static String key(JSONObject resource)throws Exception{String id=resource.getString("id");String version=resource.getString("version");if(!id.matches("[a-zA-Z0-9_-]{1,100}")||!version.matches("[a-zA-Z0-9_-]{1,100}"))throw new IOException("清单路径无效");return id+"-"+version;}
    /**
     * With a synced version, the file named by the id is returned without an existence check.
     * Otherwise the bundled jpg is copied once into the cache dir under its key and reused after
     * that.
     */
    public File image(String id)throws Exception{JSONObject r=resource(id);if(current!=null)return new File(current,r.getString("id"));File f=new File(context.getCacheDir(),key(r));if(!f.isFile())try(InputStream in=context.getAssets().open("images/"+id+".jpg");OutputStream out=new FileOutputStream(f)){out.write(Api.readAll(in));}return f;}
    public void cancelDownloads(){transferGeneration++;}
    /**
     * Calls key() on every resource only to validate it before writing. Media are left out of the
     * size total because sync never downloads them. A pause, or cancelDownloads, returns before
     * active.json is replaced, so the previous version stays active.
     */
    public void sync()throws Exception{long generation=transferGeneration;JSONObject next=api.json("GET","/v1/content/fitness/manifest",null);String version=next.getString("version");if(!version.matches("[a-zA-Z0-9_-]{1,100}"))throw new IOException();File dir=new File(root,version);dir.mkdirs();JSONArray r=next.getJSONArray("resources");long extra=0;for(int i=0;i<r.length();i++){JSONObject x=r.getJSONObject(i);key(x);if(!x.getString("type").equals("audio")&&!x.getString("type").equals("video"))extra+=x.getLong("size");}
        // Non-media files may total at most 64 MiB, and twice the total must be free. For example,
        // 10 MiB needs 20 MiB of usable space.
        if(extra>64*1024*1024||dir.getUsableSpace()<2*extra)throw new IOException("资料同步空间不足");
        // Reuse unchanged files from the active version instead of downloading them again
        for(int i=0;i<r.length();i++){if(paused||generation!=transferGeneration)return;JSONObject x=r.getJSONObject(i);if(x.getString("type").equals("audio")||x.getString("type").equals("video"))continue;File dst=new File(dir,x.getString("id"));if(dst.isFile()&&hash(dst).equals(x.getString("sha256")))continue;if(current!=null){File old=new File(current,x.getString("id"));if(old.isFile()&&hash(old).equals(x.getString("sha256"))){Files.copy(old.toPath(),dst.toPath(),StandardCopyOption.REPLACE_EXISTING);continue;}}download(x,dst,true);}JSONArray newExercises=new JSONArray(new String(Files.readAllBytes(new File(dir,"catalogue").toPath()),StandardCharsets.UTF_8));synchronized(this){if(paused||generation!=transferGeneration)return;File tmp=new File(root,"active.part");Files.write(tmp.toPath(),next.toString().getBytes(StandardCharsets.UTF_8));Files.move(tmp.toPath(),new File(root,"active.json").toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);manifest=next;exercises=newExercises;current=dir;}}
    /**
     * Every cached media file gets the .mp4 suffix, whatever its type.
     */
    public File mediaCache(JSONObject x)throws Exception{File d=new File(root,"media-cache");d.mkdirs();return new File(d,key(x)+".mp4");}
    /**
     * Returns null when the file is missing or its hash differs, leaving the fetch to the caller.
     */
    public File validCached(JSONObject x)throws Exception{File f=mediaCache(x);return f.isFile()&&hash(f).equals(x.getString("sha256"))?f:null;}
    // Resumes from an existing .part file; a cancelled or paused transfer keeps the partial file
    public void download(JSONObject x,File dst,boolean requireUnpaused)throws Exception{long generation=transferGeneration;File part=new File(dst.getPath()+".part");long offset=part.isFile()?part.length():0;HttpURLConnection c=api.open("https://api.fitness.example","/v1/files/"+x.getString("id")+"/"+x.getString("version"),"GET");if(offset>0)c.setRequestProperty("Range","bytes="+offset+"-");
        // A 200 response restarts the file from zero, because append stays false even when a .part
        // exists. A 206 response must echo the requested start offset.
        try{int code=c.getResponseCode();if(code!=200&&code!=206)throw new Api.Failure(code,"下载失败（"+code+"）");boolean append=code==206&&offset>0;if(code==206&&!c.getHeaderField("Content-Range").startsWith("bytes "+offset+"-"))throw new IOException("续传范围错误");
            // Cancellation, and pause when requireUnpaused is set, are checked per 8 KB chunk.
            // Exceeding the declared size throws but leaves the .part in place.
            try(InputStream in=c.getInputStream();OutputStream out=new FileOutputStream(part,append)){byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;){if(generation!=transferGeneration||(requireUnpaused&&paused))return;out.write(b,0,n);if(part.length()>x.getLong("size"))throw new IOException("文件超过声明大小");}}
            // A wrong length or hash deletes the .part, so the next attempt starts from zero.
            // Success renames the .part onto dst.
            if(part.length()!=x.getLong("size")||!hash(part).equals(x.getString("sha256"))){part.delete();throw new IOException("文件校验失败");}Files.move(part.toPath(),dst.toPath(),StandardCopyOption.REPLACE_EXISTING);}finally{c.disconnect();}}
    /**
     * Deletes the oldest-modified files first until the total is at most 128 MiB, sparing keep.
     * For example, with 150 MiB total and a 30 MiB oldest file, that file goes and the remaining
     * 120 MiB stay. A failed delete does not lower the count.
     */
    public void cleanMedia(File keep){File d=new File(root,"media-cache");File[] fs=d.listFiles();if(fs==null)return;Arrays.sort(fs,Comparator.comparingLong(File::lastModified));long size=0;for(File f:fs)size+=f.length();for(File f:fs)if(size>128*1024*1024&&(keep==null||!f.equals(keep))){long n=f.length();if(f.delete())size-=n;}}
    /**
     * Removes every cached media file, with no size threshold.
     */
    public void clearMedia(){File d=new File(root,"media-cache");File[] fs=d.listFiles();if(fs!=null)for(File f:fs)f.delete();}
}
