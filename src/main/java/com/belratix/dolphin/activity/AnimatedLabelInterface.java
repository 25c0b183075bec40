/*
 * Declares ways to show a floating label at a board position, either from a list of values or from
 * named amounts, with overloads adding water and energy.
 */
package com.belratix.dolphin.activity;

import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

public interface AnimatedLabelInterface {
	public void showAnimatedLabel(List<Long> labels, Vertex position);

	public void showAnimatedLabel(long cash, long gems, long experience, long karma, Vertex position);

	public void showAnimatedLabel(long cash, long gems, long experience, long karma, long water, Vertex position);

	public void showAnimatedLabel(long cash, long gems, long experience, long karma, long water, int energy, Vertex position);
}
