package app.momentum.spaces

/** Nível mostrado na tela: [brightness] diz se é o do brilho; [level] é o valor. */
data class LevelShown(val brightness: Boolean, val level: Float)
