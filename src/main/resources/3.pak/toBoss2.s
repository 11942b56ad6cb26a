1/Boss2.s
