/*
 * Times a single interval against the wall clock. start or setRunning record the current time, and
 * checkExpired reports true once the duration has passed, then stops the timer.
 */
package unnamed;

/**倒计时器*/
public final class CountdownTimer {

	
	private long startTime=0;
	
	private long durationMs=0;
	

	private boolean running=false;
	
public CountdownTimer(){
		
	}
   public CountdownTimer(long dur){
		durationMs=dur;
	}
	
   public final boolean isRunning(){
	   return running;
   }
   
   
   public final boolean setRunning(boolean b ){
	   startTime=System.currentTimeMillis();
	   running=b;
	   return running;
   }
   
	public final void start(long dur){
		startTime=System.currentTimeMillis();
		durationMs=dur;
		running=setRunning(true);
	}
	
	/**
	 * Returns true only on the first check after expiry, because it clears running; later calls
	 * return false until the timer is restarted.
	 */
	public final boolean checkExpired(){
		
		if(running){
		long now = System.currentTimeMillis();
        if(now - startTime >= durationMs) {
        	running=setRunning(false);
            return true;
        }
		}
        return false;
		
	}
	
	

}
