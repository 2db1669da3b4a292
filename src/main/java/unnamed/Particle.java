package unnamed;

/**
 * 粒子类，位置和运动参数随机生成。
 */
final class Particle {
	int x;
	int y;
	byte size;
	boolean swayLeft;
	byte swayStep;
	int swayOffset;
	int swayRange;
	byte speed;
	int shrinkCountdown;
	int shrinkInterval;
	private ParticleSystem owner;

	/** @param argOwner 粒子系统 */
	Particle(ParticleSystem argOwner) {
		owner = argOwner;
		reset();
	}

	final void reset() {
		// Positions cover x 0 to 319 and y -100 to 139, so particles can start above the top edge.
		x = (ParticleSystem.getRandom(owner).nextInt() >>> 1) % 320;
		y = (ParticleSystem.getRandom(owner).nextInt() >>> 1) % 240 - 100;
		// Size and speed fall in 1 to 3, the sway step in 1 to 2.
		size = (byte) ((ParticleSystem.getRandom(owner).nextInt() >>> 1) % 3 + 1);
		swayLeft = (ParticleSystem.getRandom(owner).nextInt() >>> 1) % 2 == 0;
		swayStep = (byte) ((ParticleSystem.getRandom(owner).nextInt() >>> 1) % 2 + 1);
		swayRange = (ParticleSystem.getRandom(owner).nextInt() >>> 1) % 100 + 1;
		swayOffset = 0;
		speed = (byte) ((ParticleSystem.getRandom(owner).nextInt() >>> 1) % 3 + 1);
		// shrinkInterval falls in 30 to 109 and the timer starts full.
		shrinkInterval = (ParticleSystem.getRandom(owner).nextInt() >>> 1) % 80 + 30;
		shrinkCountdown = shrinkInterval;
	}
}
