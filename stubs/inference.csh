# Stand-in for the lab's MetaReg inference engine ("bmetareg"), an outside program that is not
# part of this project. It does no real inference; it only lets the GUI's engine path run.
#
# MetaReg (metareg.prediction.execution.PredictionExecuter, metareg.learning.LearningExecuter)
# runs `csh inference.csh <dir>/` in its working directory after MetaRegEngineFileWriter and
# ConditionsManager.writeCondData have written into <dir>:
#   bmetareg_MODEL.opt  INI options: [Tables] file paths, [MetaReg] mode, output_file
#   nodesMODEL.txt      varId  varId  cardinality
#   condkMODEL.txt      condId  name  series
#   condattrMODEL.txt   condId  varId  perturbed state (0..card-1)
#   conddata.txt        "N  condId...", then rows "varId  value..." (-1000 or NaN = missing)
#   varattrMODEL.txt    varId  regulatorK  regulatorId ...   (learning)
#   expansionMODEL.txt  0  learningVarId  1                   (learning)
# and then reads output_file back:
#   mode 0, prediction (ResultsParser): @INFERENCE_MODES "modeId condId likelihood count",
#     @INFERENCE_MODE_VALUES "modeId varId state", @INFERENCE_POSTERIOR
#     "condId varId - p0..p(card-1) mean0 var0 ... mean(card-1) var(card-1)".
#     A perturbed variable gets its perturbed state with probability 1, an observed one the
#     state of its value (values are scaled to -1..1; card equal bins) with probability 0.8,
#     any other the uniform distribution and its middle state. One mode per condition.
#   mode 2, learning (LearningResultsParser): a header line, then for every combination of the
#     regulators' states "regId=state ... target=state<TAB>meaningful", then @DISCRETIZATION and
#     "target  state  mean  std" per target state. The target state is the rounded average of the
#     regulators' scaled states (with no regulators, the most frequent observed state);
#     meaningful is 1 when that state occurs in the learned variable's data.
# Exit 0 on success; on failure a message goes to stderr and the exit status is 1.

if ($#argv < 1) then
	echo "usage: csh inference.csh <dir>/" > /dev/stderr
	exit 1
endif
set dir = "$1"
if ("$dir" !~ */) set dir = "$dir/"
set opt = "${dir}bmetareg_MODEL.opt"
if (! -r "$opt") then
	echo "inference.csh: cannot read $opt" > /dev/stderr
	exit 1
endif

# The GUI shows a modal progress dialog after starting the engine; finishing at once could hide
# it before it is shown.
sleep 2

# The awk program below the last exit does the work; csh never reaches it.
sed -n '/^#@AWK$/,$p' "$0" | awk -f /dev/stdin "$opt"
if ($status != 0) exit 1
exit 0

#@AWK
function trim(s) {
	sub(/^[ \t]+/, "", s)
	sub(/[ \t\r]+$/, "", s)
	return s
}
function fail(msg) {
	print "inference.csh: " msg > "/dev/stderr"
	failed = 1
	exit 1
}
# state of a value scaled to -1..1, in c equal bins
function state(v, c,   k) {
	k = int((v + 1) / 2 * c)
	if (k < 0) k = 0
	if (k > c - 1) k = c - 1
	return k
}
function missing(s) {
	return s == "" || s == "-1000" || s == "NaN"
}
function readNodes(f,   line, t) {
	nv = 0
	while ((getline line < f) > 0) {
		split(line, t, "\t")
		if (t[1] == "") continue
		vid[++nv] = t[1]
		card[t[1]] = t[3] + 0
	}
	close(f)
	if (nv == 0) fail("no variables in " f)
}
# header "N condId...": column i of the later rows belongs to condition col[i]
function readCondData(f, keep,   line, t, n, i, first) {
	first = 1
	while ((getline line < f) > 0) {
		n = split(line, t, "\t")
		if (first) {
			for (i = 2; i <= n; i++) col[i] = t[i]
			first = 0
			continue
		}
		if (t[1] == "") continue
		for (i = 2; i <= n; i++)
			if (!missing(t[i])) {
				if (keep == "all") obs[col[i], t[1]] = t[i] + 0
				else lastRow[i] = t[i] + 0
			}
		if (keep != "all") { lastN = n; for (i = 2; i <= n; i++) lastSet[i] = !missing(t[i]) }
	}
	close(f)
}
function predict(   f, line, t, nc, c, v, k, s, K, p, ll, m, out, row) {
	out = opt["ApplicationInference", "output_file"]
	readNodes(opt["Tables", "nodes"])
	f = opt["Tables", "condk"]
	nc = 0
	while ((getline line < f) > 0) {
		split(line, t, "\t")
		if (t[1] != "") cid[++nc] = t[1]
	}
	close(f)
	f = opt["Tables", "condattr"]
	while ((getline line < f) > 0) {
		split(line, t, "\t")
		if (t[1] != "") pert[t[1], t[2]] = t[3] + 0
	}
	close(f)
	readCondData(opt["Tables", "conddata"], "all")

	for (c = 1; c <= nc; c++) {
		ll = 0
		for (v = 1; v <= nv; v++) {
			K = card[vid[v]]
			if ((cid[c], vid[v]) in pert) {
				s = pert[cid[c], vid[v]]
				for (k = 0; k < K; k++) prob[c, v, k] = (k == s) ? 1 : 0
			} else if ((cid[c], vid[v]) in obs) {
				s = state(obs[cid[c], vid[v]], K)
				for (k = 0; k < K; k++) prob[c, v, k] = (k == s) ? 0.8 : 0.2 / (K - 1)
			} else {
				s = int((K - 1) / 2)
				for (k = 0; k < K; k++) prob[c, v, k] = 1 / K
			}
			st[c, v] = s
			ll += log(prob[c, v, s])
		}
		lik[c] = ll
	}

	print "@INFERENCE_MODES" > out
	for (c = 1; c <= nc; c++)
		printf "%d\t%s\t%.4f\t1\n", c - 1, cid[c], lik[c] > out
	print "@INFERENCE_MODE_VALUES" > out
	for (c = 1; c <= nc; c++)
		for (v = 1; v <= nv; v++)
			printf "%d\t%s\t%d\n", c - 1, vid[v], st[c, v] > out
	print "@INFERENCE_POSTERIOR" > out
	for (c = 1; c <= nc; c++)
		for (v = 1; v <= nv; v++) {
			K = card[vid[v]]
			row = cid[c] "\t" vid[v] "\t-"
			for (k = 0; k < K; k++) row = row "\t" sprintf("%.4f", prob[c, v, k])
			for (k = 0; k < K; k++)
				row = row "\t" sprintf("%.4f", -1 + (2 * k + 1) / K) "\t" sprintf("%.4f", 1 / (K * K))
			print row > out
		}
	close(out)
	print "inference.csh (stand-in): predicted " nv " variables in " nc " conditions into " out
}
function learn(   f, line, t, lv, np, k, K, TK, total, idx, r, val, x, tgt, row, n, s, best, mean, sd, out) {
	out = opt["ApplicationInference", "output_file"]
	readNodes(opt["Tables", "nodes"])
	f = opt["Tables", "expansion"]
	if ((getline line < f) > 0) { split(line, t, "\t"); lv = t[2] }
	close(f)
	if (lv == "") fail("no learned variable in " f)
	f = opt["Tables", "varattrib"]
	np = 0
	while ((getline line < f) > 0) {
		split(line, t, "\t")
		if (t[1] == lv && t[2] ~ /^regulator[0-9]+$/) {
			k = substr(t[2], 10) + 0
			par[k] = t[3]
			if (k + 1 > np) np = k + 1
		}
	}
	close(f)
	TK = card[lv]
	if (TK < 1) TK = 3

	# the learned variable's values are the last row of conddata
	readCondData(opt["Tables", "conddata"], "last")
	for (s = 0; s < TK; s++) { cnt[s] = 0; sum[s] = 0; sumsq[s] = 0 }
	for (k = 2; k <= lastN; k++)
		if (lastSet[k]) {
			s = state(lastRow[k], TK)
			cnt[s]++; sum[s] += lastRow[k]; sumsq[s] += lastRow[k] * lastRow[k]
		}
	best = int((TK - 1) / 2)
	for (s = 0; s < TK; s++) if (cnt[s] > cnt[best]) best = s

	total = 1
	for (k = 0; k < np; k++) total *= card[par[k]]
	print "# inference.csh stand-in: table of variable " lv " over " np " regulators" > out
	for (idx = 0; idx < total; idx++) {
		r = idx
		x = 0
		row = ""
		for (k = 0; k < np; k++) {
			K = card[par[k]]
			val = r % K
			r = int(r / K)
			row = row par[k] "=" val " "
			if (K > 1) x += val / (K - 1)
		}
		tgt = (np > 0) ? int(x / np * (TK - 1) + 0.5) : best
		print row "target=" tgt "\t" (cnt[tgt] > 0 ? 1 : 0) > out
	}
	print "@DISCRETIZATION" > out
	for (s = 0; s < TK; s++) {
		n = cnt[s]
		mean = (n > 0) ? sum[s] / n : -1 + (2 * s + 1) / TK
		sd = (n > 0) ? sumsq[s] / n - mean * mean : 0
		if (sd < 0) sd = 0
		printf "target\t%d\t%.4f\t%.4f\n", s, mean, sqrt(sd) > out
	}
	close(out)
	print "inference.csh (stand-in): learned a " total "-row table for variable " lv " into " out
}
/^[ \t]*\[.*\][ \t]*$/ {
	sec = trim($0)
	sec = substr(sec, 2, length(sec) - 2)
	next
}
index($0, "=") > 0 {
	opt[sec, trim(substr($0, 1, index($0, "=") - 1))] = trim(substr($0, index($0, "=") + 1))
}
END {
	if (failed) exit 1
	if (opt["ApplicationInference", "output_file"] == "") fail("no output_file in the options")
	mode = opt["MetaReg", "mode"]
	if (mode == "0") predict()
	else if (mode == "2") learn()
	else fail("unsupported [MetaReg] mode " mode)
}
