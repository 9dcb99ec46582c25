// Stand-in for Catnip's LerpedFloat: each tick moves a share of the way to the target.
package net.createmod.catnip.animation;

public class LerpedFloat {
	public enum Chaser { EXP }

	private double value;
	private double target;
	private double speed;

	public static LerpedFloat linear() {
		return new LerpedFloat();
	}

	/**
	 * The chaser argument is ignored here, unlike Catnip, which steps by the chaser it is given.
	 */
	public LerpedFloat chase(double target, double speed, Chaser chaser) {
		this.target = target;
		this.speed = speed;
		return this;
	}

	public void tickChaser() {
		value += (target - value) * speed;
	}

	public float getValue() {
		return (float) value;
	}
}
