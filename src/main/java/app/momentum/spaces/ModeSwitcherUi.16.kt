package app.momentum.spaces
