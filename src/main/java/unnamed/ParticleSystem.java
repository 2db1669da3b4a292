/*
 * Holds a fixed number of particles that share one Random. Each paint call draws every particle as
 * a white square and then advances it: it sways sideways, falls by its speed, and shrinks over
 * time. A particle is reset once it passes y 240 or its size reaches 0.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
	private Particle[] particles;
	private Random random;

	public ParticleSystem(int count) {
        this.random = new Random();
        this.particles = new Particle[count];

		for(int index = 0; index < this.particles.length; ++index) {
			this.particles[index] = new Particle(this);
		}

	}

	public final void paint(Graphics graphics) {
		for(int index = 0; index < this.particles.length; ++index) {
			Particle particle = this.particles[index];
			graphics.setColor(16777215);
			graphics.fillRect(particle.x, particle.y, particle.size, particle.size);
			// sway sideways within the range, reversing at either end
			if (particle.swayLeft) {
				if (particle.swayOffset > -particle.swayRange) {
					particle.swayOffset -= particle.swayStep;
					particle.x -= particle.swayStep;
				} else {
					particle.swayLeft = !particle.swayLeft;
				}
			} else if (particle.swayOffset < particle.swayRange) {
				particle.swayOffset += particle.swayStep;
				particle.x += particle.swayStep;
			} else {
				particle.swayLeft = !particle.swayLeft;
			}

			particle.y += particle.speed;
			if (particle.y > 240) {
				particle.reset();
			}

			// The size drops by one each time the countdown reaches 0, and the countdown restarts
			// at shrinkInterval. With an interval of 3, the size shrinks once every 4 paints.
			if (particle.size <= 0) {
				particle.reset();
			} else if (particle.shrinkCountdown > 0) {
				--particle.shrinkCountdown;
			} else {
				particle.shrinkCountdown = particle.shrinkInterval;
				--particle.size;
			}
		}
	}
    /**
     * Package-level access to the shared generator; each Particle is constructed with this system.
     */
    static Random getRandom(ParticleSystem particleSystem){
		return particleSystem.random;
	}
}
