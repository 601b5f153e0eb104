// Sound card stand-in for machines without one: its mixer's microphone plays the raw file
// named by -Dmic, then silence, and its speaker appends what it is given to the file named by -Dspeaker.
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCardStub extends MixerProvider{
	Mixer.Info info=new Mixer.Info("SoundCardStub","","",""){};

	public Mixer.Info[] getMixerInfo(){
		return new Mixer.Info[]{info};
	}

	public Mixer getMixer(Mixer.Info i){
		return (Mixer)Proxy.newProxyInstance(null,new Class<?>[]{Mixer.class},(p,m,a)->{
			switch(m.getName()){
				case "getMixerInfo":return info;
				case "getMaxLines":return AudioSystem.NOT_SPECIFIED;
				case "isLineSupported":
					Class<?> c=((Line.Info)a[0]).getLineClass();
					return c==TargetDataLine.class||c==SourceDataLine.class;
				case "getLine":return line(((Line.Info)a[0]).getLineClass());
			}
			return null;
		});
	}

	Object line(Class<?> c){
		return Proxy.newProxyInstance(null,new Class<?>[]{c},new InvocationHandler(){
			int rate;
			InputStream mic;
			OutputStream speaker;

			public Object invoke(Object p,Method m,Object[] a) throws Exception{
				switch(m.getName()){
					case "open":
						AudioFormat format=(AudioFormat)a[0];
						rate=(int)format.getFrameRate()*format.getFrameSize();
						break;
					case "getBufferSize":return rate/2;
					case "read":
						byte[] data=(byte[])a[0];
						int off=(int)a[1],len=(int)a[2];
						Thread.sleep(len*1000L/rate);
						if(mic==null){
							mic=new FileInputStream(System.getProperty("mic"));
						}
						Arrays.fill(data,off+mic.readNBytes(data,off,len),off+len,(byte)0);
						return len;
					case "write":
						if(speaker==null){
							speaker=new FileOutputStream(System.getProperty("speaker"),true);
						}
						// Returns at once, while a real SourceDataLine write blocks until its
						// buffer accepts the data.
						speaker.write((byte[])a[0],(int)a[1],(int)a[2]);
						return a[2];
				}
				// Other calls do nothing, and those returning a primitive, like isOpen, throw
				// NullPointerException, unlike a real line.
				return null;
			}
		});
	}
}
