package com.belratix.app.model;

// A townsperson of a board (Board.citizens). The restaurant's boards have none; its customers are Avatars.
public class Citizen {
}
