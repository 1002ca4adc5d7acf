package app.momentum.spaces

import app.momentum.account.ConnectText
import app.momentum.account.ModeRecord

/** A Connect job together with its mode record. */
data class ConnectJob(val record: ModeRecord, val job: ConnectText.Job)
